/*
 * Singleton type that pairs ProfileXMLParser with the AsmXmlParser patch, built from the id and
 * this instance, and names saxParserStart and saxParserEnd as its hooks. Only these names differ
 * from XmlDomParserType.
 */
package aries.control.bci.type;

import aries.base.profile.ProfileXMLParser;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmXmlParser;

public class XmlSaxParserType extends SuperType {
    public static final IType TYPE = new XmlSaxParserType();

    private XmlSaxParserType() {
        super(XmlSaxParserType.class, ProfileXMLParser.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmXmlParser.class);
    }

    @Override
    public String start() {
        return "saxParserStart";
    }

    @Override
    public String startDescriptor() {
        // Takes two Objects and returns an Object.
        return "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
    }

    @Override
    public String end() {
        return "saxParserEnd";
    }

    @Override
    public String endDescriptor() {
        // Takes two Objects and a Throwable, and returns void.
        return "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V";
    }

}
