<?xml version="1.0" encoding="UTF-8"?>
<!-- Shows one query result document as nested HTML lists. With ishtml="true" the IDs that the
     query windows follow become links http://<source>=<ID> (QueryGUILinkedWindow.hyperlinkUpdate):
     <root>.standard.ID / var_data.standard.varID, and standard.<list>.<item> for the join lists. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:param name="ishtml" select="'false'"/>

  <xsl:template match="/">
    <ul><xsl:apply-templates select="*"/></ul>
  </xsl:template>

  <xsl:template match="*[*]">
    <li><b><xsl:value-of select="name()"/></b><ul><xsl:apply-templates select="*"/></ul></li>
  </xsl:template>

  <xsl:template match="*">
    <li><xsl:value-of select="name()"/>: <xsl:apply-templates select="." mode="value"/></li>
  </xsl:template>

  <xsl:template match="*" mode="value">
    <xsl:value-of select="."/>
  </xsl:template>

  <xsl:template match="/file_metadata/standard/ID | /varmeta_metadata/standard/ID | /var_data/standard/varID" mode="value">
    <xsl:call-template name="link">
      <xsl:with-param name="source" select="concat(name(/*), '.standard.', name())"/>
    </xsl:call-template>
  </xsl:template>

  <xsl:template match="standard/files/fileID | standard/datagroups/datagroupID | standard/subdatagroups/datagroupID | standard/vars/varID" mode="value">
    <xsl:call-template name="link">
      <xsl:with-param name="source" select="concat('standard.', name(..), '.', name())"/>
    </xsl:call-template>
  </xsl:template>

  <xsl:template name="link">
    <xsl:param name="source"/>
    <xsl:choose>
      <xsl:when test="$ishtml = 'true'"><a href="http://{$source}={.}"><xsl:value-of select="."/></a></xsl:when>
      <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
