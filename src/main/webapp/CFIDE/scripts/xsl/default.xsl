<?xml version="1.0" encoding="UTF-8"?>
<!--
  The "default" skin of cfform format="xml": renders the form's XForms document as an HTML form,
  one labelled row per control. Controls carry what HTML needs in cf: attributes (type, name,
  value, checked, maxlength, ...), extra HTML attributes as cf:attribute children, and applet or
  tree markup as cf:html text.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:xf="http://www.w3.org/2002/xforms"
    xmlns:cf="http://www.macromedia.com/2004/cfform"
    exclude-result-prefixes="xf cf">

  <xsl:output method="html" indent="yes" omit-xml-declaration="yes"/>

  <xsl:template match="/xf:form">
    <form name="{@cf:name}" id="{@id}" action="{@cf:action}" method="{@cf:method}">
      <xsl:if test="@cf:style"><xsl:attribute name="style"><xsl:value-of select="@cf:style"/></xsl:attribute></xsl:if>
      <xsl:if test="@cf:onsubmit"><xsl:attribute name="onsubmit"><xsl:value-of select="@cf:onsubmit"/></xsl:attribute></xsl:if>
      <xsl:apply-templates select="cf:attribute"/>
      <table class="cfxmlform">
        <xsl:apply-templates select="*[not(self::xf:model) and not(self::cf:attribute)]"/>
      </table>
    </form>
  </xsl:template>

  <xsl:template match="cf:attribute">
    <xsl:attribute name="{@name}"><xsl:value-of select="."/></xsl:attribute>
  </xsl:template>

  <!-- a row: the label, then the control -->
  <xsl:template name="row">
    <xsl:param name="control"/>
    <tr>
      <td class="cfxmlform-label">
        <xsl:value-of select="xf:label"/>
        <xsl:if test="@cf:required = 'true'"> *</xsl:if>
      </td>
      <td class="cfxmlform-control"><xsl:copy-of select="$control"/></td>
    </tr>
  </xsl:template>

  <xsl:template name="common">
    <xsl:attribute name="name"><xsl:value-of select="@cf:name"/></xsl:attribute>
    <xsl:attribute name="id"><xsl:value-of select="@id"/></xsl:attribute>
    <xsl:if test="@cf:maxlength"><xsl:attribute name="maxlength"><xsl:value-of select="@cf:maxlength"/></xsl:attribute></xsl:if>
    <xsl:apply-templates select="cf:attribute"/>
  </xsl:template>

  <xsl:template match="xf:input[@cf:type = 'hidden']">
    <tr style="display:none"><td colspan="2">
      <input type="hidden" value="{@cf:value}"><xsl:call-template name="common"/></input>
    </td></tr>
  </xsl:template>

  <xsl:template match="xf:input | xf:secret">
    <xsl:call-template name="row">
      <xsl:with-param name="control">
        <input value="{@cf:value}">
          <xsl:attribute name="type">
            <xsl:choose>
              <xsl:when test="self::xf:secret">password</xsl:when>
              <xsl:when test="@cf:type = 'checkbox' or @cf:type = 'radio' or @cf:type = 'file'"><xsl:value-of select="@cf:type"/></xsl:when>
              <xsl:otherwise>text</xsl:otherwise>
            </xsl:choose>
          </xsl:attribute>
          <xsl:if test="@cf:checked = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
          <xsl:call-template name="common"/>
        </input>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <xsl:template match="xf:textarea">
    <xsl:call-template name="row">
      <xsl:with-param name="control">
        <textarea><xsl:call-template name="common"/><xsl:value-of select="@cf:value"/></textarea>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <xsl:template match="xf:select1 | xf:select">
    <xsl:call-template name="row">
      <xsl:with-param name="control">
        <select>
          <xsl:if test="self::xf:select"><xsl:attribute name="multiple">multiple</xsl:attribute></xsl:if>
          <xsl:call-template name="common"/>
          <xsl:apply-templates select="xf:item | xf:choices"/>
        </select>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <xsl:template match="xf:choices">
    <optgroup label="{xf:label}"><xsl:apply-templates select="xf:item"/></optgroup>
  </xsl:template>

  <xsl:template match="xf:item">
    <option value="{xf:value}">
      <xsl:if test="@cf:selected = 'true'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
      <xsl:value-of select="xf:label"/>
    </option>
  </xsl:template>

  <xsl:template match="xf:submit | xf:trigger">
    <tr>
      <td></td>
      <td class="cfxmlform-control">
        <input value="{@cf:value}">
          <xsl:attribute name="type">
            <xsl:choose>
              <xsl:when test="@cf:type = 'image' or @cf:type = 'reset' or @cf:type = 'button'"><xsl:value-of select="@cf:type"/></xsl:when>
              <xsl:otherwise>submit</xsl:otherwise>
            </xsl:choose>
          </xsl:attribute>
          <xsl:call-template name="common"/>
        </input>
      </td>
    </tr>
  </xsl:template>

  <!-- applets and other markup kept as text -->
  <xsl:template match="cf:html">
    <tr><td colspan="2"><xsl:value-of select="." disable-output-escaping="yes"/></td></tr>
  </xsl:template>

  <xsl:template match="cf:tree">
    <xsl:choose>
      <xsl:when test="cf:html"><xsl:apply-templates select="cf:html"/></xsl:when>
      <xsl:otherwise>
        <tr><td colspan="2"><div class="cfxmlform-tree"><ul><xsl:apply-templates select="node"/></ul></div>
          <input type="hidden" name="{@cf:name}" value=""/></td></tr>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="node">
    <li>
      <xsl:choose>
        <xsl:when test="@href != ''"><a href="{@href}"><xsl:value-of select="@display"/></a></xsl:when>
        <xsl:otherwise><xsl:value-of select="@display"/></xsl:otherwise>
      </xsl:choose>
      <xsl:if test="node"><ul><xsl:apply-templates select="node"/></ul></xsl:if>
    </li>
  </xsl:template>

  <xsl:template match="cf:grid">
    <xsl:choose>
      <xsl:when test="cf:html"><xsl:apply-templates select="cf:html"/></xsl:when>
      <xsl:otherwise>
        <tr><td colspan="2">
          <table class="cfxmlform-grid" border="1">
            <tr><xsl:for-each select="columns/column[@display = 'true']"><th><xsl:value-of select="@header"/></th></xsl:for-each></tr>
            <xsl:for-each select="rows/row">
              <xsl:variable name="row" select="."/>
              <tr>
                <xsl:for-each select="../../columns/column[@display = 'true']">
                  <xsl:variable name="col" select="@name"/>
                  <td><xsl:value-of select="$row/cell[@column = $col]"/></td>
                </xsl:for-each>
              </tr>
            </xsl:for-each>
          </table>
        </td></tr>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="text()"/>
</xsl:stylesheet>
