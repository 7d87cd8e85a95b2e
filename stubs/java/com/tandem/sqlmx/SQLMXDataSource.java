/*
 * Stand-in for HP NonStop SQL/MX's DataSource (not served on Maven Central), with the members
 * reports.Config calls; no SQL/MX system can be had here, so every connect fails.
 */
package com.tandem.sqlmx;

public class SQLMXDataSource extends vendorjdbc.NoServerDataSource
{
    private String catalog, schema, clobTableName, blobTableName;

    public void setCatalog(String name) { catalog = name; }
    public void setSchema(String name) { schema = name; }
    public void setClobTableName(String name) { clobTableName = name; }
    public void setBlobTableName(String name) { blobTableName = name; }

    protected String target()
    {
        return "SQL/MX catalog " + catalog + ", schema " + schema;
    }
}
