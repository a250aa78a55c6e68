<?xml version="1.0" encoding="UTF-8"?>
<!-- Create statements for the objects a filter marked custom="true": the marked tables with their
     indexes, and marked indexes of tables that are not marked. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:pega="http://www.lanritec.com/prpc" exclude-result-prefixes="pega">

  <xsl:import href="belvarex-master-create.xsl"/>

  <xsl:variable name="tables" select="/pega:database/pega:tables/pega:table[@custom = 'true']"/>
  <xsl:variable name="indexes"
                select="/pega:database/pega:tables/pega:table/pega:indexes/pega:index[not(@primarykey = 'true')]
                        [@custom = 'true' or ancestor::pega:table/@custom = 'true']"/>
</xsl:stylesheet>
