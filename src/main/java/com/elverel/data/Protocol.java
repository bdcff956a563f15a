package com.elverel.data;

import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.DataInserter;

import java.net.URL;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

/**
 * Interface to implement for various protocols.
 */
public abstract class Protocol
{
    protected long protocolId;
    
    public Protocol(long protocolId) {
        this.protocolId = protocolId;
    } 
    
    public long getProtocolId() {
        return protocolId;
    }

    /**
     * Runs a query and returns an object with access to generated data.
     * @param query text query, for SQL-based drivers this is raw SQL
     * @param parameters a list of parameters to apply to the query
     * @return object wrapping a result set
     * @throws Exception
     */
    public abstract ProtobufResultSet runQuery(String query, List<Object> parameters) throws Exception;

    public abstract ProtobufMetadata.MetadataMessage readMetadata(String catalog, String schema, String table, boolean usePreparedQuery) throws Exception;

    public boolean isConnected(int connectionTimeoutMs) throws SQLException {
        return true;
    }
    
    public void close() throws Exception {
    }

    public void cancelQuery() throws Exception {
    }

    public boolean canCancelQueries() {
        return false;
    }

    // FIXME: more of dynamic way to load this class.
    public void loadJAASConfiguration() throws Exception {
        URL url = this.getClass().getResource("/jaas.conf");
        if (url == null) {
          throw new Exception("Couldn't find JAAS configuration.");
        }
        System.setProperty("java.security.auth.login.config", url.toExternalForm());
    }

    public String getDriverVersionString() throws SQLException{
        return "";
    }

    public String getServerVersionString() throws SQLException{
        return "";
    }

    public String getDriverName() throws SQLException{
        return "";
    }

    public ProtobufMetadata.MetadataMessage readMetadata(String sql, boolean usePreparedQuery) throws Exception{
        throw new UnsupportedOperationException("Unsupported operation readMetadata");
    }

    public void setCapability(String capability, String value) {
        throw new UnsupportedOperationException("Unsupported operation setCapability");
    }

    public DataInserter makeDataInserter(String tableName) throws Exception {
        throw new UnsupportedOperationException("Unsupported operation makeDataInserter");
    }

    public ProtobufResultSet enumerateCatalogs() throws SQLException{
        throw new UnsupportedOperationException("Unsupported operation enumerateCatalogs");
    }

    public ProtobufResultSet enumerateSchemas(String catalog, String schemaPattern, boolean useEscapeCharacter) throws SQLException{
        throw new UnsupportedOperationException("Unsupported operation enumerateSchemas");
    }

    public ProtobufResultSet enumerateTables(String catalog, String schema, String table, boolean isAnsiSpecial, boolean useEscapeCharacter) throws Exception{
        throw new UnsupportedOperationException("Unsupported operation enumerateTables");
    }

    public ProtobufResultSet readForeignKeys(String catalog, String schema, String table) throws SQLException{
        throw new UnsupportedOperationException("Unsupported operation readForeignKeys");
    }

    public ProtobufResultSet readPrimaryKeys(String catalog, String schema, String table) throws SQLException{
        throw new UnsupportedOperationException("Unsupported operation readPrimaryKeys");
    }

    public String getDialectProperties() throws Exception {
        throw new UnsupportedOperationException("Unsupported operation getDialectProperties");
    }

    public boolean mustSetClientInfo() {
        return false;
    }

    public void setClientInfo(Map<String,String> info) throws SQLException {
        throw new UnsupportedOperationException("Unsupported operation setClientInfo");
    }

    public Properties getClientInfo() throws SQLException {
        throw new UnsupportedOperationException("Unsupported operation setClientInfo");
    }

    public void endQuery(Optional<Exception> ex) throws Exception {
        if (ex.isPresent()) {
            throw ex.get();
        }
    }

    /**
     * The ColumnMetaDataSerializer try to set null if ResultSetMetaData.isNullable() returns columnNoNulls for performance reasons
     * In some cases this might not be the truth so override this to avoid it
     */
    public boolean ignoreMetadataNullability() {
        return false;
    }

}
