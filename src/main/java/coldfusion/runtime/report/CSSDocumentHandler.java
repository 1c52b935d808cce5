package coldfusion.runtime.report;

import coldfusion.log.CFLogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.DescendantSelector;
import org.w3c.css.sac.DocumentHandler;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.css.sac.SACMediaList;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;
import org.w3c.css.sac.SiblingSelector;

/**
 * Reads a report's style sheet into the styles of its design: each rule sets (replaces) the
 * report styles its selectors name. A selector names a style by its class (".title"), its id
 * ("#title") or its element name ("title").
 */
public class CSSDocumentHandler implements DocumentHandler {

    /** The design property that holds the style sheet of a report (see Report.compileXml). */
    public static final String CSS_STYLES_PROPERTY = "coldfusion.report.css";

    private final JasperDesign design;
    private Map properties;
    private List selectors;

    public CSSDocumentHandler(JasperDesign design) {
        this.design = design;
    }

    public void startDocument(InputSource source) throws CSSException {
    }

    public void endDocument(InputSource source) throws CSSException {
    }

    public void comment(String text) throws CSSException {
    }

    public void ignorableAtRule(String atRule) throws CSSException {
        CFLogs.APPLICATION_LOG.debug("Report style sheet: the rule " + atRule + " is ignored");
    }

    public void namespaceDeclaration(String prefix, String uri) throws CSSException {
    }

    public void importStyle(String uri, SACMediaList media, String defaultNamespaceURI) throws CSSException {
        CFLogs.APPLICATION_LOG.debug("Report style sheet: @import " + uri + " is ignored");
    }

    public void startMedia(SACMediaList media) throws CSSException {
    }

    public void endMedia(SACMediaList media) throws CSSException {
    }

    public void startPage(String name, String pseudoPage) throws CSSException {
    }

    public void endPage(String name, String pseudoPage) throws CSSException {
    }

    public void startFontFace() throws CSSException {
    }

    public void endFontFace() throws CSSException {
    }

    public void startSelector(SelectorList list) throws CSSException {
        properties = new HashMap();
        selectors = new ArrayList();
        for (int i = 0; i < list.getLength(); i++) {
            String name = styleName(list.item(i));
            if (name != null && name.length() > 0 && !selectors.contains(name)) {
                selectors.add(name);
            }
        }
    }

    public void property(String name, LexicalUnit value, boolean important) throws CSSException {
        if (properties != null && name != null) {
            properties.put(name.toLowerCase(), value);
        }
    }

    public void endSelector(SelectorList list) throws CSSException {
        if (properties == null) {
            return;
        }
        for (int i = 0; i < selectors.size(); i++) {
            new CSSStyleImporter(properties, design).replaceStyle((String) selectors.get(i));
        }
        properties = null;
        selectors = null;
    }

    /** The style a selector names: its class, id or element name (the last one of a chain). */
    private static String styleName(Selector s) {
        if (s instanceof ConditionalSelector) {
            String name = conditionName(((ConditionalSelector) s).getCondition());
            return name != null ? name : styleName(((ConditionalSelector) s).getSimpleSelector());
        }
        if (s instanceof ElementSelector) {
            return ((ElementSelector) s).getLocalName();
        }
        if (s instanceof DescendantSelector) {
            return styleName(((DescendantSelector) s).getSimpleSelector());
        }
        if (s instanceof SiblingSelector) {
            return styleName(((SiblingSelector) s).getSiblingSelector());
        }
        return null;
    }

    private static String conditionName(Condition c) {
        if (c instanceof AttributeCondition) {
            short type = c.getConditionType();
            if (type == Condition.SAC_CLASS_CONDITION || type == Condition.SAC_ID_CONDITION) {
                return ((AttributeCondition) c).getValue();
            }
        }
        if (c instanceof CombinatorCondition) {
            String n = conditionName(((CombinatorCondition) c).getFirstCondition());
            return n != null ? n : conditionName(((CombinatorCondition) c).getSecondCondition());
        }
        return null;
    }

    /**
     * Clears every setting of the style, its parent and conditional styles included, so that a
     * rule that replaces the style starts from nothing; the name and the default flag stay.
     */
    static void clearStyle(JRDesignStyle style) {
        style.setParentStyle(null);
        style.setParentStyleNameReference(null);
        Object[] conditional = style.getConditionalStyleList().toArray();
        for (int i = 0; i < conditional.length; i++) {
            style.removeConditionalStyle((net.sf.jasperreports.engine.JRConditionalStyle) conditional[i]);
        }
        style.setForecolor(null);
        style.setBackcolor(null);
        style.setMode((Byte) null);
        style.setPen((Byte) null);
        style.setFill((Byte) null);
        style.setRadius((Integer) null);
        style.setScaleImage((Byte) null);
        style.setHorizontalAlignment((Byte) null);
        style.setVerticalAlignment((Byte) null);
        style.setBorder((Byte) null);
        style.setBorderColor(null);
        style.setPadding((Integer) null);
        style.setTopBorder((Byte) null);
        style.setTopBorderColor(null);
        style.setTopPadding((Integer) null);
        style.setLeftBorder((Byte) null);
        style.setLeftBorderColor(null);
        style.setLeftPadding((Integer) null);
        style.setBottomBorder((Byte) null);
        style.setBottomBorderColor(null);
        style.setBottomPadding((Integer) null);
        style.setRightBorder((Byte) null);
        style.setRightBorderColor(null);
        style.setRightPadding((Integer) null);
        style.setRotation((Byte) null);
        style.setFontName(null);
        style.setBold((Boolean) null);
        style.setItalic((Boolean) null);
        style.setUnderline((Boolean) null);
        style.setStrikeThrough((Boolean) null);
        style.setFontSize((Integer) null);
        style.setPdfFontName(null);
        style.setPdfEncoding(null);
        style.setPdfEmbedded((Boolean) null);
        style.setLineSpacing((Byte) null);
        style.setStyledText((Boolean) null);
        style.setMarkup(null);
        style.setPattern(null);
        style.setBlankWhenNull((Boolean) null);
    }
}
