<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders the statements that drop the tables a filter marked custom="true" (their indexes go
     with them), each in a <ddl> element. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:pega="http://www.lanritec.com/prpc" exclude-result-prefixes="pega">

  <xsl:include href="ddl-common.xsl"/>

  <xsl:template match="/">
    <statements>
      <xsl:for-each select="/pega:database/pega:tables/pega:table[@custom = 'true']">
        <ddl><xsl:value-of select="pega:statement(concat('DROP TABLE ', pega:qualified(@name)))"/></ddl>
      </xsl:for-each>
    </statements>
  </xsl:template>
</xsl:stylesheet>
