/*
 * Reads a sequence of DataStream.Block messages from an input stream through a common next/close
 * interface, where next returns null once the stream is exhausted. TextBlockSource decodes UTF-8
 * text-format blocks, each ended by a line reading "endblock", and merges them into one builder it
 * reuses across calls. BinaryBlockSource reads length-prefixed binary blocks. Both layouts match
 * what ProtobufJDBCResultSet's writeTextBlock and writeBinaryBlock produce.
 */
package com.elverel.data;

import com.google.protobuf.TextFormat;
import com.elverel.data.generated.DataStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockStream {
    private static final Logger LOGGER = LoggerFactory.getLogger(BlockStream.class);

    public interface BlockSource {
        public DataStream.Block next() throws Exception;
        public void close() throws Exception;
    }

    public static class TextBlockSource implements BlockSource {
        /**
         * readLine strips the line terminator, so next compares lines against the trimmed form,
         * "endblock".
         */
        public static final String DELIMITER = "endblock\n";

        BufferedReader input;
        DataStream.Block.Builder builder = DataStream.Block.newBuilder();

        public TextBlockSource(InputStream input) throws UnsupportedEncodingException {
            this.input = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        }

        @Override
        public DataStream.Block next() throws Exception {
            // Clearing first keeps fields of the previous block from carrying over, since merge
            // adds to whatever the builder already holds.
            builder.clear();
            String line = input.readLine();

            // End of file
            if (line == null) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            // A final block without a delimiter line is still parsed when end of file ends the
            // loop; a delimiter right after the previous one yields an empty block.
            while (line != null && !line.equals(DELIMITER.trim())) {
                sb.append(line).append('\n');
                line = input.readLine();
            }

            TextFormat.merge(sb.toString(), builder);
            return builder.build();
        }
        public void close() throws IOException {
            input.close();
        }

    }

    public static class BinaryBlockSource implements BlockSource {
        InputStream input;
        public BinaryBlockSource(InputStream input) throws IOException {
            this.input = input;
        }
        public BinaryBlockSource(byte[] bytes) throws IOException {
            this(new ByteArrayInputStream(bytes));
        }

        @Override
        public DataStream.Block next() throws Exception {
            // A little-endian fixed32 length, then the block
            byte[] length = input.readNBytes(4);
            // Fewer than four bytes left, including none, is treated as the end of the stream.
            if (length.length < 4) {
                return null;
            }
            // The prefix is the little-endian fixed32 that writeBinaryBlock writes: bytes 10 00 00
            // 00 give a size of 16.
            int size = java.nio.ByteBuffer.wrap(length).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
            return DataStream.Block.parseFrom(input.readNBytes(size));
        }
        public void close() throws Exception {
            input.close();
        }

    }
}
