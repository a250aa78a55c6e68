<?xml version="1.0" encoding="UTF-8"?>
<!-- PostgreSQL: the separator of script statements and the type of each column element. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xs="http://www.w3.org/2001/XMLSchema"
                xmlns:pega="http://www.lanritec.com/prpc" exclude-result-prefixes="pega xs">

  <xsl:variable name="separator" select="';'"/>

  <xsl:function name="pega:column-type" as="xs:string">
    <xsl:param name="column" as="element()"/>
    <xsl:variable name="type" select="local-name($column)"/>
    <xsl:sequence select="
      if ($type = 'char') then concat('CHAR(', $column/@size, ')')
      else if ($type = 'varchar') then concat('VARCHAR(', $column/@size, ')')
      else if ($type = 'decimal') then
        (if ($column/@size) then concat('NUMERIC(', $column/@size,
                                        if ($column/@scale) then concat(',', $column/@scale) else '', ')')
         else 'NUMERIC')
      else if ($type = 'integer') then 'INTEGER'
      else if ($type = 'date') then 'DATE'
      else if ($type = 'timestamp') then 'TIMESTAMP'
      else if ($type = 'blob') then 'BYTEA'
      else if ($type = 'clob') then 'TEXT'
      else error(QName('http://www.lanritec.com/prpc', 'unknown-type'),
                 concat('No PostgreSQL type for column ', $column/@name, ' (', $type, ')'))"/>
  </xsl:function>
</xsl:stylesheet>
