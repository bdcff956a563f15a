/*
 * Streams an OData V4 feed into protobuf blocks, one server page at a time. nextBlockImpl fetches
 * a page only when none is in progress; the first fetch also supplies the metadata, from which the
 * base column names and the complex-type child lists are derived. parseBlock drains the page's
 * entity iterator into the shared BlockBuilder until capacity, estimated size or the $top limit
 * stops it. When a page runs out, its next link is kept, and generateNextURI uses that link's
 * query for the following fetch.
 */
package com.elverel.odata;

import com.elverel.data.BlockBuilder;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientEntitySetIterator;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ODataResultSetV4 extends ProtobufResultSet {

  private static final Logger LOGGER = LoggerFactory.getLogger(ODataResultSetV4.class);

  private static final String TOP = "$top";

  protected ODataProtocolImpl protocol;

  protected String feedRootURL;

  /**
   * Holds the server's next link. It is empty before the first page and after a page whose
   * iterator reports no next link.
   */
  protected Optional<URI> nextChunkURI;

  /**
   * Stays present while the page's iterator may still hold entities, so a block that stops early
   * resumes from the same page on the next call.
   */
  protected Optional<ODataProtocolImpl.ODataResults> currentPage;

  protected boolean firstFetch;

  protected ProtobufMetadata.MetadataMessage metadata;

  protected BlockBuilder blockBuilder;

  /**
   * Maximum number of rows we can fill in one block. Initially set to the default block capacity,
   * but may be overridden.
   */
  protected int blockCapacity;

  private List<String> baseColumnNames;

  /**
   * Maps each complex parent name to its child names, in metadata order.
   */
  private Map<String, LinkedList<String>> complexTypes;

  /**
   * Set to the feed URL's $top value when present, otherwise Integer.MAX_VALUE.
   */
  protected int totalRowsFetchedLimit;

  protected int totalRowsFetched;

  protected int currentBlockRowsFetched;

  public ODataResultSetV4(ODataProtocolImpl protocol, String feedRootURL) {
    this.protocol = protocol;
    this.feedRootURL = feedRootURL;

    nextChunkURI = Optional.empty();
    firstFetch = true;
    metadata = ProtobufMetadata.MetadataMessage.getDefaultInstance();

    blockBuilder = new BlockBuilder();
    blockCapacity = getDefaultBlockCapacity();
    currentPage = Optional.empty();

    baseColumnNames = new ArrayList<>();
    complexTypes = new HashMap<>();

    totalRowsFetched = 0;
    currentBlockRowsFetched = 0;

    initRowsFetchedLimit();
  }

  /**
   * For example, "...?$top=50" gives a limit of 50. A malformed URL or a non-integer $top is
   * logged, and the limit stays at Integer.MAX_VALUE.
   */
  protected void initRowsFetchedLimit() {
    totalRowsFetchedLimit = Integer.MAX_VALUE;
    try {
      URI uri = new URI(feedRootURL);
      String query = uri.getQuery();
      if (query != null && query.length() > 0) {
        List<NameValuePair> queryParams = URLEncodedUtils.parse(query, Charset.forName("UTF-8"));
        Optional<NameValuePair> topParam =
            queryParams.stream().filter(pair -> pair.getName().equals(TOP)).findFirst();
        if (topParam.isPresent()) {
          totalRowsFetchedLimit = Integer.parseInt(topParam.get().getValue());
        }
      }
    } catch (URISyntaxException | NumberFormatException e) {
      LOGGER.error("Failed to parse url.", e);
    }
  }

  void setBlockCapacity(int blockCapacity) {
    this.blockCapacity = blockCapacity;
  }

  @Override
  public DataStream.Block nextBlockImpl() throws Exception {
    if (!currentPage.isPresent()) {
      currentPage = Optional.ofNullable(protocol.fetchV4(generateNextURI(), firstFetch));
      // Metadata and the column layout come from the first page only; later pages are read with
      // the same layout.
      if (firstFetch) {
        metadata = currentPage.get().metadata;
        firstFetch = false;
        baseColumnNames = generateBaseColumnNames(metadata);
        complexTypes = generateComplexTypesMap(metadata);
      }
    }
    return parseBlock(currentPage.get().iterator.get());
  }

  /**
   * Adjacent complex columns that share a first complex name collapse into one entry. For example,
   * columns id, addr/city, addr/zip, name give [id, addr, name]. Only the last entry is compared,
   * so the same name added again after a break in the run is added twice.
   */
  public static List<String> generateBaseColumnNames(ProtobufMetadata.MetadataMessage metadata) {
    List<String> metadataColumn = new ArrayList<String>();
    for (int i = 0; i < metadata.getColumnMetadataCount(); i++) {
      if (metadata.getColumnMetadata(i).getComplexType()) {
        String complexNameBase = metadata.getColumnMetadata(i).getComplexName(0);
        if (metadataColumn.isEmpty()) {
          metadataColumn.add(complexNameBase);
        } else {
          String lastName = metadataColumn.get(metadataColumn.size() - 1);
          if (!lastName.equals(complexNameBase)) {
            metadataColumn.add(complexNameBase);
          }
        }
      } else {
        String remoteName = metadata.getColumnMetadata(i).getRemoteName();
        metadataColumn.add(remoteName);
      }
    }
    return metadataColumn;
  }

  /**
   * Each consecutive pair in a complex name path records the child under its parent, and a child
   * equal to the parent's last child is skipped. For example, addr/geo/lat and addr/geo/lon give
   * addr→[geo] and geo→[lat, lon].
   */
  public static Map<String, LinkedList<String>> generateComplexTypesMap(ProtobufMetadata.MetadataMessage metadata) {
    Map<String, LinkedList<String>> complexTypesList = new HashMap<String, LinkedList<String>>();
    for (int i = 0; i < metadata.getColumnMetadataCount(); i++) {
      if (metadata.getColumnMetadata(i).getComplexType()) {
        int complexNameLength = metadata.getColumnMetadata(i).getComplexNameCount();
        for (int j = 1; j < complexNameLength; j++) {
          String parentName = metadata.getColumnMetadata(i).getComplexName(j - 1);
          String childName = metadata.getColumnMetadata(i).getComplexName(j);
          if (!complexTypesList.containsKey(parentName)) {
            LinkedList<String> children = new LinkedList<String>();
            children.add(childName);
            complexTypesList.put(parentName, children);
          } else if (!complexTypesList.get(parentName).getLast().equals(childName)) {
            complexTypesList.get(parentName).add(childName);
          }
        }
      }
    }
    return complexTypesList;
  }

  private DataStream.Block parseBlock(ClientEntitySetIterator<ClientEntitySet, ClientEntity> iterator)
      throws Exception {
    currentBlockRowsFetched = 0;
    // addMoreToBlock is checked before next(), so a stop never consumes an entity; the rest stay
    // in the iterator for the next block.
    while (iterator.hasNext() && addMoreToBlock()) {

      ClientEntity entity = iterator.next();
      List<ClientProperty> properties = entity.getProperties();

      Map<String, ClientProperty> propertyMap = new HashMap<String, ClientProperty>();
      for (ClientProperty property : properties) {
        // Properties with empty names are dropped. A column absent from the entity gets a null
        // property below.
        if (!property.getName().isEmpty()) {
          propertyMap.put(property.getName(), property);
        }
      }

      for (int i = 0; i < baseColumnNames.size(); i++) {
        ClientProperty property = propertyMap.get(baseColumnNames.get(i));
        // Values are added in base column order so they line up with the metadata. For a
        // non-complex column, the complex child list passed here is null.
        protocol.addDataToBlock(blockBuilder, property, complexTypes.get(baseColumnNames.get(i)),
            complexTypes);
      }

      blockBuilder.next();
      currentBlockRowsFetched++;
      totalRowsFetched++;
    }

    // The page is released only once it is exhausted. A block cut off by a limit keeps the page
    // for the next call.
    if (!iterator.hasNext()) {
      currentPage = Optional.empty();
      nextChunkURI = Optional.ofNullable(iterator.getNext());
    }
    return blockBuilder.getBlock();
  }

  protected boolean addMoreToBlock() {
    return (currentBlockRowsFetched < blockCapacity)
        && (blockBuilder.getEstimatedSize() < BLOCK_SIZE_BYTES_MAX)
        && (totalRowsFetched < totalRowsFetchedLimit);
  }

  @Override
  public boolean hasMoreData() {
    // A true firstFetch means nothing has been requested yet, so there is still data to try.
    return (firstFetch || currentPage.isPresent() || nextChunkURI.isPresent())
        && (totalRowsFetched < totalRowsFetchedLimit);
  }

  @Override
  public ProtobufMetadata.MetadataMessage getProtobufMetadata() throws Exception {
    return metadata;
  }

  protected URI generateNextURI() throws URISyntaxException {
    return generateNextURIImpl(feedRootURL, nextChunkURI);
  }

  public static URI generateNextURIImpl(String feedRootURL, Optional<URI> nextChunkURI)
      throws URISyntaxException {

    // Encode the feed URL before building the URI from it.
    feedRootURL = ODataProtocolImpl.encodeUrlString(feedRootURL);
    if (nextChunkURI.isPresent()) {
      URI feedURI = new URI(feedRootURL);
      // The next link's query is kept as it was encoded: decoded, its reserved characters would be lost
      String query = nextChunkURI.get().getRawQuery();
      return new URI(new URI(feedURI.getScheme(), feedURI.getAuthority(), feedURI.getPath(), null, null).toASCIIString()
          + (query == null ? "" : "?" + query) + (feedURI.getRawFragment() == null ? "" : "#" + feedURI.getRawFragment()));
    }

    return new URI(feedRootURL);
  }

  @Override
  public void close() throws Exception {
    // Only a page still in progress holds an iterator here; exhausted pages were already cleared
    // in parseBlock.
    if (currentPage.isPresent()) {
      currentPage.get().iterator.get().close();
    }
  }
}
