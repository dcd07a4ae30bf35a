/*
 * Parses an XML property list from a stream into plain Java maps, lists and values, with
 * ReaderXMLHandler building the tree while SAX reads. parseDictionary and parseArray cast the root
 * to the expected kind, so a root of another kind fails the cast. Configuration, I/O and SAX
 * errors all reach the caller as PlistParseException.
 */
package jp.ne.calmebex.travel.hotel.utils.plist;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PlistParser {

	public static Map<String, Object> parseDictionary(InputStream in)
			throws PlistParseException {
		return (Map<String, Object>) parse(in);
	}

	public static List<Object> parseArray(InputStream in)
			throws PlistParseException {
		return (List<Object>) parse(in);
	}

	public static Object parse(InputStream in) throws PlistParseException {
		return parse(new InputSource(in));
	}

	private static Object parse(InputSource in) throws PlistParseException {
		ReaderXMLHandler h = new ReaderXMLHandler();

		SAXParser parser;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The handler reads localName, which SAX fills in only with namespaces on.
			factory.setNamespaceAware(true);
			parser = factory.newSAXParser();
			parser.parse(in, h);
		} catch (ParserConfigurationException e) {
			throw new PlistParseException(e);
		} catch (SAXException e) {
			// The handler reports its own errors as a SAXException wrapping a PlistParseException,
			// so rethrowing that cause keeps the handler's message without wrapping it twice.
			Throwable cause = e.getCause();
			if (cause instanceof PlistParseException) {
				throw (PlistParseException) cause;
			}
			throw new PlistParseException(e);
		} catch (IOException e) {
			throw new PlistParseException(e);
		}
		// The root is set only when a value closes directly under the plist element, so an empty
		// plist yields null.
		return h.getRoot();
	}
}
