<?xml version="1.0" encoding="UTF-8"?>
<!-- What the DDL stylesheets share: the parameters the SchemaManager passes, the qualified name
     of an object, and the form of a statement in each output mode. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xs="http://www.w3.org/2001/XMLSchema"
                xmlns:pega="http://www.lanritec.com/prpc" exclude-result-prefixes="pega xs">

  <xsl:include href="ddl-platform.xsl"/>

  <!-- DDL_LIST: one statement to run on its own, no separator; DDL_SCRIPT: a script line, ended
       with the platform's separator and a blank line. -->
  <xsl:param name="mode" select="'DDL_LIST'"/>
  <!-- The schema that qualifies the object names; none when empty. -->
  <xsl:param name="schema" select="''"/>

  <xsl:function name="pega:qualified" as="xs:string">
    <xsl:param name="name"/>
    <xsl:sequence select="if ($schema != '') then concat($schema, '.', $name) else string($name)"/>
  </xsl:function>

  <xsl:function name="pega:statement" as="xs:string">
    <xsl:param name="text" as="xs:string"/>
    <xsl:sequence select="if ($mode = 'DDL_SCRIPT') then concat($text, $separator, '&#10;&#10;') else $text"/>
  </xsl:function>
</xsl:stylesheet>
