package com.elverel.odata;

// SKELETON: to be replaced by the real implementation
public class ODataResultSetV2 extends ODataResultSetV4 {
  public ODataResultSetV2(ODataProtocolImpl protocol, String feedRootURL) throws Exception {
    super(protocol, feedRootURL);
    protocol.tryReadMetadataV2(feedRootURL);
  }
}
