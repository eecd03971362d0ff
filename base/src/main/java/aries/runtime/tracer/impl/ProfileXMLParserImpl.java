/*
 * Times each XML parse as a profile step of the current active object when the trace_xml_parser
 * option is on. The start hook creates a PiMessage labelled with the parser kind and the document
 * source, pushes it onto the active object's profile stack and returns it. The end hook must
 * receive that returned object as stat, sets its elapsed time and pops it. When the start hook
 * returns null (option off, no active object, profile full, or an exception), the matching end
 * hook does nothing.
 */
package aries.runtime.tracer.impl;

import aries.base.config.ConfigCache;
import aries.base.profile.IProfileXMLParser;
import aries.lang.profile.PiData;
import aries.lang.profile.PiMessage;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;

import java.io.File;
import java.io.InputStream;

/**
 * Profiles XML parsing done by DOM and SAX parsers.
 */
public class ProfileXMLParserImpl implements IProfileXMLParser {
    /**
     * Label prefixes that start each profile message, one per parser kind.
     */
    private final static String SAX_PARSER = "XML_SAX_PARSING";
    private final static String DOM_PARSER = "XML_DOM_PARSING";

    private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

    @Override
    public Object domParserStart(Object domParser, Object xmlFileOrName) {
        if (ConfigCache.getBoolean("trace_xml_parser")) {
            return parserStart(DOM_PARSER, xmlFileOrName);
        }
        return null;
    }

    @Override
    public void domParserEnd(Object domParser, Object stat, Throwable throwable) {
        if (stat == null || !ConfigCache.getBoolean("trace_xml_parser")) {
            return;
        }

        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null) {
            return;
        }
        parserEnd(activeObject, stat);
    }

    @Override
    public Object saxParserStart(Object saxParser, Object xmlFileOrName) {
        if (ConfigCache.getBoolean("trace_xml_parser")) {
            return parserStart(SAX_PARSER, xmlFileOrName);
        }
        return null;
    }

    @Override
    public void saxParserEnd(Object saxParser, Object stat, Throwable throwable) {
        if (stat == null || !ConfigCache.getBoolean("trace_xml_parser")) {
            return;
        }

        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null) {
            return;
        }
        parserEnd(activeObject, stat);
    }

    private Object parserStart(String parser, Object xmlFileOrName) {
        try {
            ActiveObject activeObject = activeObjectMeter.getOrNull();
            // When there is no active object, or checkAllProfileMaxSize reports the limit reached,
            // no step is pushed and the caller gets null.
            if (activeObject == null || activeObject.checkAllProfileMaxSize()) {
                return null;
            }

            PiMessage profileMessage = new PiMessage();
            profileMessage.stime = ProfileUtil.calculateStartTime(activeObject.startTime);
            // Example: the String "a.xml" under SAX gives "XML_SAX_PARSING a.xml". A source of any
            // other type makes getXmlFileNameOrNull return null, which prints as "XML_SAX_PARSING
            // null".
            profileMessage.message = String.format("%s %s", parser, getXmlFileNameOrNull(xmlFileOrName));
            activeObject.pushProfile(profileMessage);
            return profileMessage;
        } catch (Exception exception) {
            // The error is reported and swallowed so the parse itself carries on, and returning
            // null keeps the end hook from popping.
            ActiveObjectErrorRaiser.whenOccurThrowable(exception);
            return null;
        }
    }

    private void parserEnd(ActiveObject activeObject, Object stat) {
        // The cast holds because stat is the PiMessage returned by parserStart; any other object
        // would throw ClassCastException.
        PiMessage profileMessage = (PiMessage) stat;
        // The elapsed time is computed by ProfileUtil from the active object's start time and this
        // step's stime.
        profileMessage.time = ProfileUtil.calculateElapsedTime(activeObject.startTime, profileMessage.stime);
        activeObject.popProfile((PiData) stat);
    }

    private String getXmlFileNameOrNull(Object xmlFileOrName) {
        String xmlFileName = null;
        if (xmlFileOrName instanceof File) {
            xmlFileName = ((File) xmlFileOrName).getAbsolutePath();
        } else if (xmlFileOrName instanceof String) {
            xmlFileName = (String) xmlFileOrName;
        } else if (xmlFileOrName instanceof InputStream) {
            // A stream has no name, so only its kind is shown.
            xmlFileName = "InputStream";
        }
        return xmlFileName;
    }

}
