package com.elverel.util;

// SKELETON: to be replaced by the real implementation
import org.apache.olingo.client.core.ODataClientImpl;

public class ODataJavaClient extends ODataClientImpl {
  public ODataJavaClient(String odataVersion) {
  }

  public void addCustomHeader(String name, String value) {
  }
}
