/*
 * Weaves the parse methods of a JDK XML parser class, with one pointcut instance per parser. The
 * two factory methods pick the target class and the patch type: DocumentBuilder goes with the DOM
 * type and SAXParser with the SAX type. refresh builds a class selector that names target's parse
 * method. perform checks trace_xml_parser and the filter, gets a method selector for the class,
 * and on a successful patch logs the redefinition and returns true.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.IType;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.XmlDomParserType;
import aries.control.bci.type.XmlSaxParserType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * This class define a PointCut to proxing XML parser
 *
 */
public class XmlParserPointCut extends AbstractPointCut {

    private static final String XML_DOCUMENT_BUILDER = "javax.xml.parsers.DocumentBuilder";
    private static final String XML_SAX_PARSER = "javax.xml.parsers.SAXParser";

    /**
     * Fully qualified name of the parser class whose parse methods are chosen. It is fixed per
     * instance by the factory method.
     */
    private final String target;

    private XmlParserPointCut(String target, IType type) {
        this.target = target;
        // target is set before refresh() because createClassSelector reads it to build the
        // selector.
        this.patchExecutor = new PatchExecutor(this.getClass().getSimpleName(), type);
        refresh();
    }

    public static XmlParserPointCut newDocumentBuilder() {
        return new XmlParserPointCut(XML_DOCUMENT_BUILDER, XmlDomParserType.TYPE);
    }

    public static XmlParserPointCut newSaxParser() {
        return new XmlParserPointCut(XML_SAX_PARSER, XmlSaxParserType.TYPE);
    }
	/* xml parser points : javax.xml.parsers.SAXParser>parse(*), javax.xml.parsers.DocumentBuilder>parse(*) */

    /**
     * Initialize method
     */
    @Override
    public void refresh() {
        classSelector = createClassSelector();
        filter.refresh();
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper cw) {
        if (!ConfigCache.getBoolean("trace_xml_parser") || !filter().allow(cw))
            return false;
        // A null selector means nothing is selected for this class, and false is returned without
        // patching.
        MethodSelector selector = getSelector(cw);

        if (selector != null && patch(cw, selector)) {
            Logger.info("I002", "RT Class redefine " + cw.getClassName());
            return true;
        }
        return false;
    }

    /**
     * Patch the selected parse methods
     */
    private boolean patch(ClassWrapper cw, MethodSelector selector) {
        // A method is patched only when it passes validation for this class name and isMethodOk
        // also accepts it against the selector.
        return patchExecutor.patch(cw, selector, ((m, c, s) ->
                PointCutValidator.validation(c.getClassName(), m) && AsmPointCutUtility.isMethodOk(m, s)));
    }

    /**
     * Create ClassSelector
     *
     * @return ClassSelector
     */
    private ClassSelector createClassSelector() {
        ClassSelector selector = new ClassSelector();
        selector.add(target, "parse");
        return selector;
    }
}
