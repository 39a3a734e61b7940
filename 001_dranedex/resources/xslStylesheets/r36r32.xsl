<?xml version="1.0" encoding="UTF-8"?>
<!-- aseXML r36 to r32: the ase: elements move to the urn:aseXML:r32 namespace and the schema location names r32; the rest of
     the content is copied as it is (the transformer's Java rules make the element changes). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:from="urn:aseXML:r36"
                xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:template match="from:*">
    <xsl:element name="ase:{local-name()}" namespace="urn:aseXML:r32">
      <xsl:apply-templates select="@*|node()"/>
    </xsl:element>
  </xsl:template>
  <xsl:template match="*">
    <xsl:element name="{local-name()}">
      <xsl:apply-templates select="@*|node()"/>
    </xsl:element>
  </xsl:template>
  <xsl:template match="@xsi:schemaLocation">
    <xsl:attribute name="xsi:schemaLocation">
      <xsl:call-template name="version">
        <xsl:with-param name="text" select="."/>
      </xsl:call-template>
    </xsl:attribute>
  </xsl:template>
  <xsl:template name="version">
    <xsl:param name="text"/>
    <xsl:choose>
      <xsl:when test="contains($text, 'r36')">
        <xsl:value-of select="concat(substring-before($text, 'r36'), 'r32')"/>
        <xsl:call-template name="version">
          <xsl:with-param name="text" select="substring-after($text, 'r36')"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:otherwise>
        <xsl:value-of select="$text"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>
  <xsl:template match="@*|text()|comment()|processing-instruction()">
    <xsl:copy/>
  </xsl:template>
</xsl:stylesheet>
