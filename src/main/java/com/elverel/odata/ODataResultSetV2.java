/*
 * Reads an OData V2 feed into blocks and reuses the paging state of the V4 result set it extends.
 * When no page is held, nextBlockImpl fetches one through fetchV2 and takes the metadata from the
 * first page. It then fills one block from the page's entry iterator. Once the iterator is
 * drained, the page's next link becomes the next URI and the page is dropped, so the following
 * call fetches again.
 */
package com.elverel.odata;

import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;

import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import org.apache.olingo.odata2.api.ep.entry.ODataEntry;

public class ODataResultSetV2 extends ODataResultSetV4 {

  public ODataResultSetV2(ODataProtocolImpl protocol, String feedRootURL) throws Exception {
    super(protocol, feedRootURL);
    // fails when Olingo V2 cannot read the service metadata, so that the caller can use V4
    protocol.tryReadMetadataV2(feedRootURL);
  }

  @Override
  public DataStream.Block nextBlockImpl() throws Exception {
    if (!currentPage.isPresent()) {
      currentPage = Optional.ofNullable(protocol.fetchV2(generateNextURI(), firstFetch));
      if (firstFetch) {
        metadata = currentPage.get().metadata;
        firstFetch = false;
      }
    }
    // The page and its iterator persist across calls, so a block that filled before the page ended
    // resumes where the last one stopped.
    return parseBlock(currentPage.get().iteratorV2.get());
  }

  private DataStream.Block parseBlock(Iterator<ODataEntry> iterator) throws Exception {
    currentBlockRowsFetched = 0;
    while (iterator.hasNext() && addMoreToBlock()) {
      Map<String, Object> properties = iterator.next().getProperties();

      // complex values are nested maps, followed along the column's complex name
      for (ProtobufMetadata.ColumnMetadata column : metadata.getColumnMetadataList()) {
        // With complex name [Address, City], the value is properties.get("Address").get("City"),
        // or null when Address is not a map.
        Object value = properties;
        for (String name : column.getComplexNameList()) {
          value = value instanceof Map ? ((Map<?, ?>) value).get(name) : null;
        }
        protocol.addDataToBlockV2(blockBuilder, value, column.getRemoteType());
      }

      blockBuilder.next();
      currentBlockRowsFetched++;
      totalRowsFetched++;
    }

    if (!iterator.hasNext()) {
      Optional<String> nextLink = currentPage.get().nextLinkV2;
      currentPage = Optional.empty();
      nextChunkURI = nextLink.isPresent() ? Optional.of(new URI(nextLink.get())) : Optional.empty();
    }
    return blockBuilder.getBlock();
  }

  @Override
  public void close() throws Exception {
    // the page was read whole, there is no open response to close
  }
}
