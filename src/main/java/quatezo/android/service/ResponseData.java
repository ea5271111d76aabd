package quatezo.android.service;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import quatezo.android.app.ClientLog;

/**
 * One element of a PAL result document: the whole transactionResult or one item of a list in it.
 */
public class ResponseData
{
    private static final String LOG_TAG = ResponseData.class.getSimpleName();

    private final Element mElement;
    private final boolean mSuccess;

    private ResponseData(Element element, boolean success)
    {
        mElement = element;
        mSuccess = success;
    }

    /** Parses a final result; a text that is no XML (e.g. "User Id Not Found") is a failure. */
    static ResponseData parse(String result)
    {
        try
        {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(result))).getDocumentElement();
            // progress and event documents carry no result
            Element code = child(root, "result");
            return new ResponseData(root, code == null || code.getTextContent().trim().equalsIgnoreCase("SUCCESS"));
        }
        catch (Exception e)
        {
            ClientLog.e(LOG_TAG, "parse failed: " + e.getMessage() + " result=" + result);
            return new ResponseData(null, false);
        }
    }

    /** true if the result is SUCCESS (or the document is a progress/event without a result) */
    public boolean isSuccess()
    {
        return mSuccess;
    }

    /**
     * Text of the element at a dotted path below this one, e.g. "kvpairs.kvpair.value".
     * @return the text, "" if there is no such element
     */
    public String getValue(String path)
    {
        Element e = mElement;
        for (String name : path.split("\\."))
        {
            e = child(e, name);
        }
        return e == null ? "" : e.getTextContent().trim();
    }

    /** every element named itemTag below this one, as a list */
    public ResponseDataList getList(String itemTag)
    {
        ResponseDataList list = new ResponseDataList(mSuccess);
        if (mElement != null)
        {
            NodeList nodes = mElement.getElementsByTagName(itemTag);
            for (int i = 0; i < nodes.getLength(); i++)
            {
                list.add(new ResponseData((Element) nodes.item(i), mSuccess));
            }
        }
        return list;
    }

    private static Element child(Element parent, String name)
    {
        if (parent == null)
            return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && name.equals(n.getNodeName()))
                return (Element) n;
        }
        return null;
    }
}
