<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders the statements that create the tables of the schema and their indexes, each in a
     <ddl> element. The column types and the statement separator come from ddl-platform.xsl of the
     target platform (xslt/<platform>/ddl-platform.xsl). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:pega="http://www.lanritec.com/prpc" exclude-result-prefixes="pega">

  <xsl:include href="ddl-common.xsl"/>

  <!-- The tables to create; belvarex-master-create-custom.xsl narrows them to the marked ones. -->
  <xsl:variable name="tables" select="/pega:database/pega:tables/pega:table"/>
  <!-- The indexes made with CREATE INDEX (the primary key is part of CREATE TABLE). -->
  <xsl:variable name="indexes" select="$tables/pega:indexes/pega:index[not(@primarykey = 'true')]"/>

  <xsl:template match="/">
    <statements>
      <xsl:for-each select="$tables">
        <ddl><xsl:value-of select="pega:statement(pega:create-table(.))"/></ddl>
      </xsl:for-each>
      <xsl:for-each select="$indexes">
        <ddl><xsl:value-of select="pega:statement(pega:create-index(.))"/></ddl>
      </xsl:for-each>
    </statements>
  </xsl:template>

  <xsl:function name="pega:create-table" as="xs:string" xmlns:xs="http://www.w3.org/2001/XMLSchema">
    <xsl:param name="table" as="element()"/>
    <xsl:variable name="lines" as="xs:string*">
      <xsl:for-each select="$table/pega:columns/*">
        <xsl:sequence select="concat('    ', @name, ' ', pega:column-type(.),
                                     if (@required = 'true') then ' NOT NULL' else '')"/>
      </xsl:for-each>
      <xsl:for-each select="$table/pega:indexes/pega:index[@primarykey = 'true']">
        <xsl:sequence select="concat('    CONSTRAINT ', @name, ' PRIMARY KEY (', pega:index-columns(.), ')')"/>
      </xsl:for-each>
    </xsl:variable>
    <xsl:sequence select="concat('CREATE TABLE ', pega:qualified($table/@name), ' (&#10;',
                                 string-join($lines, ',&#10;'), '&#10;)')"/>
  </xsl:function>

  <xsl:function name="pega:create-index" as="xs:string" xmlns:xs="http://www.w3.org/2001/XMLSchema">
    <xsl:param name="index" as="element()"/>
    <xsl:sequence select="concat('CREATE ', if ($index/@unique = 'true') then 'UNIQUE ' else '', 'INDEX ',
                                 $index/@name, ' ON ', pega:qualified($index/ancestor::pega:table/@name),
                                 ' (', pega:index-columns($index), ')')"/>
  </xsl:function>

  <xsl:function name="pega:index-columns" as="xs:string" xmlns:xs="http://www.w3.org/2001/XMLSchema">
    <xsl:param name="index" as="element()"/>
    <xsl:sequence select="string-join(for $c in $index/pega:indexColumn return string($c/@name), ', ')"/>
  </xsl:function>
</xsl:stylesheet>
