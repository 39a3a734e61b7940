/*
 * Validates an aseXML message file against configured schema versions, transaction groups and
 * transaction types, converts it from one schema version to another with an XSLT stylesheet, and
 * rewrites the file in place. translateFile drives the whole path: it parses the file with
 * DOMHelper, extracts the version, group, participant and transaction types, and validates the
 * input against its schema. It then runs the subclass hooks preTransformValidations,
 * transactionTypeValidation and applyAdditionalTransformations in that order around the XSLT step,
 * and validates the result against the target schema. Settings are looked up per thread index in
 * the batcher properties, falling back to the defaults passed to the constructor. A file that
 * fails any step is moved to an exception directory and left out of the returned list.
 */
package au.com.dranedex.transform;

import au.com.dranedex.Pdr.Batcher.Transport.pdrFileTranslationBase;
import au.com.dranedex.Pdr.Batcher.pdrBatcher;
import au.com.dranedex.Util.ApplicationException;
import au.com.dranedex.Util.FileUtilities;
import au.com.dranedex.Util.FtpFileInfo;
import au.com.dranedex.Util.Util;
import au.com.dranedex.Util.Util_Logger;
import au.com.dranedex.validation.aseXMLSchemaValidator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

// Function to transform files

public abstract class B2BTransformerBase extends pdrFileTranslationBase {
    private static Logger           logger                      = LoggerFactory.getLogger (B2BOutboundTransformer.class);

    /**
     * Receives a one-line failure summary per file, while the static logger gets the full stack
     * trace.
     */
    private Logger                  businessLogger;

    /**
     * Used as-is inside every property key and compared case-insensitively with "Inbound" to
     * choose the From or To header participant.
     */
    private String                  MessageDirection;
    /**
     * These four defaults apply only when the matching
     * batcher_thread_<n>_b2b_transform_<direction>_... property is absent for a thread.
     */
    private String                  DefaultSupportedXMLVersions;
    private String                  DefaultSupportedTransGroups;
    private String                  DefaultSupportedTransTypes;
    private String                  DefaultSupportedTransform;

    /** Directory to pick up required resource documents */
    private String                  ResourcesDir;

    /** Properties file. */
    private Properties              propFile;

    /**
     * Constructs the class.
     *
     * @throws Exception
     *             if operation failed.
     */
    public B2BTransformerBase (String pMessageDirection,
            String pDefaultSupportedXMLVersions,
            String pDefaultSupportedTransGroups,
            String pDefaultSupportedTransTypes,
            String pDefaultSupportedTransform)
            throws Exception {
        super ();
        MessageDirection = pMessageDirection;
        // Capitalises the first letter of the direction, so "inbound" gives the logger name
        // "B2BInboundTransformer"; an empty direction makes substring throw.
        this.businessLogger = LoggerFactory.getLogger("B2B"+pMessageDirection.substring(0,1).toUpperCase()+pMessageDirection.substring(1) + "Transformer"); //B2BInboundTransformer / B2BOutboundTransformer
        DefaultSupportedXMLVersions = pDefaultSupportedXMLVersions;
        DefaultSupportedTransGroups = pDefaultSupportedTransGroups;
        DefaultSupportedTransTypes = pDefaultSupportedTransTypes;
        DefaultSupportedTransform = pDefaultSupportedTransform;

        // Properties are read once here and shared by every call, so property changes are not seen
        // until a new instance is built.
        propFile = Util.getPropertiesObject (pdrBatcher.PROPERTIES_FILE);
        ResourcesDir = Util.getProperty (propFile, "pocTransitionTool_resources_dir", null);
        if (Util.isBlank(ResourcesDir)) {
            throw new Exception("Property pocTransitionTool_resources_dir is not defined in "+pdrBatcher.PROPERTIES_FILE);
        }

    }

    /**
     * The supported_transform value holds "from|to"; with "rA|rB" this returns "rA", and a value
     * without '|' makes substring(0, -1) throw.
     */
    private String getTransformFromSchema (int threadIndex) {
        String lSupportedTransform = Util.getProperty(propFile, "batcher_thread_" +threadIndex+ "_b2b_transform_" +MessageDirection+ "_supported_transform", DefaultSupportedTransform);
        return(lSupportedTransform.substring(0, lSupportedTransform.indexOf('|')));
    }

    /**
     * Returns the text after the first '|', so "rA|rB" gives "rB"; without '|' indexOf is -1 and
     * the whole value is returned.
     */
    private String getTransformToSchema (int threadIndex) {
        String lSupportedTransform = Util.getProperty(propFile, "batcher_thread_" +threadIndex+ "_b2b_transform_" +MessageDirection+ "_supported_transform", DefaultSupportedTransform);
        return(lSupportedTransform.substring(lSupportedTransform.indexOf('|')+1));
    }

    private Document createXMLDocFromFile(String fileName) throws Exception {
        return(DOMHelper.createDocument(new File(fileName)));
    }

    /**
     * Namespace awareness is needed so the stylesheet can match prefixed names, and the input is
     * given by file URI so the parser opens the file itself.
     */
    private static SAXSource createSAXSource(File pFile) throws Exception {
        SAXParserFactory lSPF = SAXParserFactory.newInstance();
        lSPF.setNamespaceAware(true);
        // Do not resolve external entities or load external DTDs
        lSPF.setFeature("http://xml.org/sax/features/external-general-entities", false);
        lSPF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        lSPF.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        XMLReader lReader = lSPF.newSAXParser().getXMLReader();
        return new SAXSource(lReader, new InputSource(pFile.toURI().toString()));
    }

    /**
     * Reads ase:aseXML/Header/<pIncidentPID>; a missing element makes getTextContent throw, which
     * surfaces as the wrapped "participant" exception.
     */
    private String getPID (Document pXMLDoc, String pIncidentPID) throws Exception {
        String lPID = "";
        try {
            Element lElement = DOMHelper.getElementNode(pXMLDoc, "ase:aseXML/Header/"+ pIncidentPID);
            lPID = lElement.getTextContent();
        } catch (Exception e) {
            throw new Exception ("Error extracting aseXML " +pIncidentPID+" participant",e);
        }
        return (lPID);
    }

    private String getSchemaVersion (Document pXMLDoc) throws Exception {
        String lSchemaVersion = "";

        try {
            //Get <ase:aseXML ...> tag to check for namespace attribute
            Element lElement = DOMHelper.getElementNode(pXMLDoc, "ase:aseXML");
            // Event documents have ase:Event as root instead of ase:aseXML; with neither root the
            // empty string is returned and later fails the format check.
            if (lElement == null) { lElement = DOMHelper.getElementNode(pXMLDoc, "ase:Event"); }
            if (lElement == null) { return (lSchemaVersion); }

            String lreturn = DOMHelper.getAttributeValue(lElement, "xsi:schemaLocation");

            //Extract schema version from namespace attribute i.e. xmlns:ase="aseXML:schema:r12"
            lreturn = DOMHelper.getAttributeValue(lElement, "xmlns:ase");
            if (lreturn == null) { return (lSchemaVersion); }
            // The version is the text after the last colon, so "aseXML:schema:r12" gives "r12".
            // DOM getAttribute yields "" for a missing attribute, so a missing xmlns:ase also ends
            // as "".
            lSchemaVersion = lreturn.substring(lreturn.lastIndexOf(":") + 1);

        } catch (Exception e) {
            throw new Exception ("Error extracting aseXML schema version",e);
        }

        return (lSchemaVersion);

    }

    /**
     * Returns "" rather than null when the TransactionGroup element is absent, which translateFile
     * relies on to detect event files.
     */
    private String getTransGroup (Document pXMLDoc) throws Exception {
        String lTransGroup = "";
        try {
            //Get <ase:aseXML><Header><TransactionGroup> tag
            Element lElement = DOMHelper.getElementNode(pXMLDoc, "ase:aseXML/Header/TransactionGroup");
            if (lElement != null) { lTransGroup = lElement.getTextContent(); }

        } catch (Exception e) {
            throw new Exception ("Error extracting aseXML transaction group",e);
        }
        return (lTransGroup);
    }

    /**
     * Collects the name of each child element of each Transaction, so two transactions of one type
     * add that name twice; the fallbacks apply only when nothing was found.
     */
    private List<String> getTransTypes (Document pXMLDoc) throws Exception {
        List<String> lTransTypes = new ArrayList<String>();
        try {
            //Get <ase:aseXML><Transactions><Transaction><XXXX/>...</Transaction><Transaction>...</Transaction>...</Transactions> tags
            Element lElement = DOMHelper.getElementNode(pXMLDoc, "ase:aseXML/Transactions");
            if (lElement != null) {
                // getElementsByTagName searches all descendants, not just direct children of
                // Transactions.
                NodeList lNodeList = lElement.getElementsByTagName ("Transaction");
                for (int i=0; i<lNodeList.getLength(); i++) {
                    NodeList lTransList = (lNodeList.item(i)).getChildNodes();
                    for (int j=0; j<lTransList.getLength(); j++) {
                        Node lNode = lTransList.item(j);
                        if (lNode.getNodeType()==Node.ELEMENT_NODE) {
                            lTransTypes.add(lNode.getNodeName());
                        }
                    }
                }
            }

            if ((lTransTypes.size()==0)) {
                // May be Acknowledgement or Event xml, in which case try to get <ase:aseXML><Acknowledgement>...</Acknowledgement>...</Acknowledgements> tags
                lElement = DOMHelper.getElementNode(pXMLDoc, "ase:aseXML/Acknowledgements");
                if (lElement != null) {
                    // Adds each acknowledgement kind at most once, however many acknowledgements
                    // of that kind occur.
                    if ((lElement.getElementsByTagName ("MessageAcknowledgement")).getLength() > 0)      { lTransTypes.add("MessageAcknowledgement"); }
                    if ((lElement.getElementsByTagName ("TransactionAcknowledgement")).getLength() > 0)  { lTransTypes.add("TransactionAcknowledgement"); }

                } else {
                    //may be event xml, in which case try to get <ase:Event> tag
                    lElement = DOMHelper.getElementNode(pXMLDoc, "ase:Event");
                    if (lElement != null) {
                        // An Event document is treated as the MessageAcknowledgement type for the
                        // supported-type check.
                        lTransTypes.add("MessageAcknowledgement");
                    }
                }
            }

        } catch (Exception e) {
            throw new Exception ("Error extracting aseXML transaction types",e);
        }
        return (lTransTypes);
    }

    /**
     * Never returns false: a null version, or one not matching r plus one or two digits (so "r12"
     * passes and "r123" fails), throws, as does a version absent from the list.
     */
    private boolean isSupportedVersion (String pSchemaVersion, int threadIndex) throws Exception {
        boolean lreturn = false;

        if ((pSchemaVersion == null) || (! pSchemaVersion.matches("r\\d{1,2}"))) {
            throw new Exception ("Schema Version ("+pSchemaVersion+") could not be retrieved or is not in proper format");
        } else {
            String lSupportedFormats = Util.getProperty(propFile, "batcher_thread_" +threadIndex+ "_b2b_transform_" +MessageDirection+ "_supported_versions", DefaultSupportedXMLVersions);
            if (! Util.isBlank(lSupportedFormats)) {
                String[] lsplitArray = lSupportedFormats.split(",");
                int lcount = lsplitArray.length;
                    for (int i=0; i<lcount; i++) {
                        // Entries are compared case-insensitively but not trimmed, so "r12, r13"
                        // lists " r13" with a leading space, which "r13" does not match.
                        if ((! (Util.isBlank(lsplitArray[i]))) && pSchemaVersion.equalsIgnoreCase(lsplitArray[i])) {
                            lreturn = true;
                        }
                    }
            }

            if (! lreturn) {
                throw new Exception ("Schema Version "+pSchemaVersion+" is not in any of the supported format versions " + lSupportedFormats);
            }
        }

        return (lreturn);
    }

    /**
     * Unlike the version check, this returns false instead of throwing, and a blank list means no
     * group is supported.
     */
    protected boolean isSupportedTransgroup (String pTransGroup, int threadIndex) {
        boolean lreturn = false;

        String lSupportedTransgroups = Util.getProperty(propFile, "batcher_thread_" +threadIndex+ "_b2b_transform_" +MessageDirection+ "_transform_supported_transgroups", DefaultSupportedTransGroups);
        if (! Util.isBlank(lSupportedTransgroups)) {
            String[] lsplitArray = lSupportedTransgroups.split(",");
            int lcount = lsplitArray.length;
            for (int i=0; i<lcount; i++) {
                if (! (Util.isBlank(lsplitArray[i]))) {
                    if (pTransGroup.equalsIgnoreCase(lsplitArray[i])) { lreturn = true; }
                }
            }
        }
        return (lreturn);
    }

    /**
     * Same matching as for groups: comma-separated, case-insensitive, blank entries skipped,
     * untrimmed.
     */
    private boolean isSupportedTranstype (String pTranstype, int threadIndex) {
        boolean lreturn = false;

        String lSupportedTranstypes = Util.getProperty(propFile, "batcher_thread_" +threadIndex+ "_b2b_transform_" +MessageDirection+ "_transform_supported_transtypes", DefaultSupportedTransTypes);
        if (! Util.isBlank(lSupportedTranstypes)) {
            String[] lsplitArray = lSupportedTranstypes.split(",");
            int lcount = lsplitArray.length;
            for (int i=0; i<lcount; i++) {
                if (! (Util.isBlank(lsplitArray[i]))) {
                    if (pTranstype.equalsIgnoreCase(lsplitArray[i])) { lreturn = true; }
                }
            }
        }
        return (lreturn);
    }

    /**
     * Concatenates the from and to schema, so "rA|rB" gives ResourcesDir/xslStylesheets/rArB.xsl,
     * or rArBEvents.xsl when the root is ase:Event.
     */
    private String getTransform (Document pXMLDoc, int threadIndex) throws Exception {
        String      lTransformXSLT = null;
        String      lTransform = getTransformFromSchema(threadIndex) + getTransformToSchema(threadIndex);

        //get <ase:Event> tag
        Element lElement = DOMHelper.getElementNode(pXMLDoc, "ase:Event");
        if (lElement != null) {
            lTransformXSLT = lTransform + "Events.xsl";
        } else {
            lTransformXSLT = lTransform + ".xsl";
        }

        lTransformXSLT = ResourcesDir + "/xslStylesheets/" + lTransformXSLT;
        return (lTransformXSLT);
    }


    /**
     * translateFile calls these in order: isPassThrough, then preTransformValidations, then
     * transactionTypeValidation and applyAdditionalTransformations only when the group is not
     * pass-through.
     */
    protected abstract boolean isPassThrough(String pTransGroup, int threadIndex);
    protected abstract void preTransformValidations(Document pXMLDoc, String pTransGroup, int threadIndex) throws Exception;
    protected abstract void transactionTypeValidation(Document pXMLDoc, List<String> pTransTypes, int threadIndex) throws Exception;
    protected abstract Document applyAdditionalTransformations(Document lXMLTransformedDoc, int threadIndex) throws Exception ;

    /**
     * Returns a list holding xFileInfo itself on success and an empty list on failure; every
     * failure inside the main try is logged here rather than thrown.
     */
    public List<FtpFileInfo> translateFile (FtpFileInfo xFileInfo, String workingDir, int threadIndex) throws ApplicationException {

        Util_Logger.info (logger, "Translating file " + xFileInfo.getFilename() );
        String lSchemaVersion = null;
        String lTransGroup = null;
        String lPID = null;
        String lLineSeparator = System.getProperty ("line.separator");
        List <FtpFileInfo>    lReturnList = new ArrayList<FtpFileInfo>();
        boolean lSuccessfulTran = false;

        try {
            Document lXMLDoc = createXMLDocFromFile(xFileInfo.getPath());

            lSchemaVersion = getSchemaVersion(lXMLDoc);

            // isSupportedVersion throws on an unsupported version, so this branch is effectively
            // always entered and failures go to the catch.
            if (isSupportedVersion(lSchemaVersion, threadIndex)) {
                lTransGroup = getTransGroup(lXMLDoc);
                // Event files carry no TransactionGroup, so the first four characters of the file
                // name are used instead; a shorter name makes substring throw.
                if ((lTransGroup.equalsIgnoreCase("")) && (DOMHelper.getElementNode(lXMLDoc, "ase:Event") != null)) {
                    lTransGroup = xFileInfo.getName().substring(0, 4);
                }

                String lPidElem = "";
                if (MessageDirection.equalsIgnoreCase("Inbound")) {
                    lPidElem = "From";
                } else {
                    lPidElem = "To";
                }

                // Event files have no ase:aseXML header, so no participant is read for them and
                // lPID stays null.
                if (DOMHelper.getElementNode(lXMLDoc, "ase:Event") == null) {
                    lPID = getPID(lXMLDoc, lPidElem);
                }

                // Validate XML input against xsd
                try (BufferedReader lbf = new BufferedReader(new FileReader(xFileInfo.getPath()))) {
                    aseXMLSchemaValidator lvaseXMLSchemaValidator = new aseXMLSchemaValidator(ResourcesDir, lSchemaVersion);
                    lvaseXMLSchemaValidator.isValid(lbf);
                }

                // A file whose version differs from the from-schema, but is still in the supported
                // list, passes through unchanged and counts as success.
                if (lSchemaVersion.equalsIgnoreCase(this.getTransformFromSchema(threadIndex))) {
                    if (lTransGroup == null) { throw new Exception ("Transaction Group could not be retrieved from the input file: " + xFileInfo.getFilename()); }

                    // Perform Additional Inbound/Outbound Validations (e.g. attachment validations)
                    preTransformValidations(lXMLDoc, lTransGroup, threadIndex);

                    // Pass-through groups skip type checks, XSLT and output validation; only the
                    // earlier input validation and preTransformValidations apply.
                    if (!(isPassThrough(lTransGroup, threadIndex))) {
                        List<String> lTranType = getTransTypes(lXMLDoc);
                        Iterator<String> lIter = lTranType.iterator();
                        // The whole file is rejected if any single transaction type is
                        // unsupported.
                        while (lIter.hasNext()) {
                            String lType = lIter.next();
                            if (lType == null) { throw new Exception ("One of the Transaction Types could not be retrieved from the input file: " + xFileInfo.getFilename()); }
                            if (! isSupportedTranstype(lType, threadIndex)) { throw new Exception ("One of the Transaction Types " + lType + " is not in any of the supported transaction types configured in parameter batcher_thread_"+threadIndex+"_b2b_transform_"+MessageDirection+"_transform_supported_transtypes."); }
                        }

                        // Perform Inbound/Outbound Transaction Type Specific Validations
                        transactionTypeValidation(lXMLDoc, lTranType, threadIndex);

                        // The stylesheet is read fully into memory line by line, using the
                        // platform line separator and default charset, before the Transformer is
                        // built from the string.
                        String lTransformXSLT = getTransform(lXMLDoc, threadIndex);
                        FileInputStream lFIS = new FileInputStream(lTransformXSLT);
                        BufferedReader lBR = null;
                        StringBuilder lOutFileBuffer = new StringBuilder();
                        try {
                            lBR = new BufferedReader (new InputStreamReader(lFIS));
                            String lBuffer = null;
                            while ((lBuffer = lBR.readLine()) != null) {
                                lOutFileBuffer.append(lBuffer);
                                lOutFileBuffer.append (lLineSeparator);
                            }
                        }
                        finally {
                            if (lBR != null) { lBR.close (); }
                        }

                        java.io.StringReader lIn = new java.io.StringReader(lOutFileBuffer.toString());
                        StringWriter lOut = new StringWriter();

                        TransformerFactory lTF = TransformerFactory.newInstance();
                        Transformer lT = lTF.newTransformer (new StreamSource (lIn));

                        // The XSLT runs on the original file rather than lXMLDoc, re-reading it
                        // through the SAX source.
                        lT.transform (createSAXSource (new File (xFileInfo.getPath())), new StreamResult (lOut));

                        Util_Logger.debug (logger, "XSLT transform successfully processed on file " + xFileInfo.getFilename () + " in Working directory " + xFileInfo.getDirectory ());

                        // The XSLT output is parsed back into a DOM so the subclass hook can
                        // modify it.
                        Document lXMLTransformedDoc = DOMHelper.createDocument(lOut.toString());

                        lXMLTransformedDoc = applyAdditionalTransformations(lXMLTransformedDoc, threadIndex);
                        Util_Logger.debug (logger, "Additional transformations successfully processed on file " + xFileInfo.getFilename () + " in Working directory " + xFileInfo.getDirectory ());

                        // An identity transform serialises the final document, which then
                        // overwrites the input file in UTF-8; the original content is lost from
                        // this point.
                        Transformer lTransformer = TransformerFactory.newInstance().newTransformer();
                        try(StringWriter lSW = new StringWriter()) {

                            lTransformer.transform(new DOMSource(lXMLTransformedDoc), new StreamResult(lSW));

                            try (FileWriter lFW = new FileWriter(xFileInfo.getPath(), StandardCharsets.UTF_8)) {
                                lFW.write(lSW.toString());
                            }
                        }

                        // Validate the Transformed Message
                        try (BufferedReader lBRF = new BufferedReader(new FileReader(xFileInfo.getPath(), StandardCharsets.UTF_8))) {
                            aseXMLSchemaValidator lvaseXMLSchemaValidator = new aseXMLSchemaValidator(ResourcesDir, getTransformToSchema(threadIndex));
                            lvaseXMLSchemaValidator.isValid(lBRF);
                        }

                    }

                }
            }

            // Reached when all checks pass, including the pass-through and version-mismatch cases
            // where the file is untouched.
            lSuccessfulTran = true;

        } catch (Exception e) {
            // Both loggers record the failure; the file is then moved in the block below.
            lSuccessfulTran = false;
            Util_Logger.errorNoRaise(logger, "Error translating file: " + e.getMessage(),e);
            Util_Logger.errorNoRaise(businessLogger,"Error translating file "+xFileInfo.getFilename()+": "+e.getMessage());
        }

        if (lSuccessfulTran) {
            Util_Logger.info (logger, "Successfully translated " + xFileInfo.getFilename() );
            // The same FileInfo is returned, whose path now holds the transformed content if a
            // transform ran.
            lReturnList.add(xFileInfo);

        } else {
            try {
                String lexceptionDir = null;
                String lTargetExceptionDir = null;

                // The exception directory is chosen in order: <base>/<group> if it exists, then
                // <base>/<participant> if it exists, then the base itself.
                String lBaseExceptionDir = Util.getProperty(propFile, "batcher_thread_" +threadIndex+ "_exception_dir", null);
                // A failure before the group was read leaves it null, so the file-name prefix is
                // used, as for event files.
                if (lTransGroup == null) { lTransGroup = xFileInfo.getName().substring(0, 4); }
                if (lTransGroup != null) {
                    lexceptionDir = lBaseExceptionDir;
                    if ((new File(lexceptionDir + "/" + lTransGroup).isDirectory ())) {
                        lTargetExceptionDir = lexceptionDir + "/" + lTransGroup;
                    }
                }
                if ((lTargetExceptionDir == null) && (lPID !=null)) {
                    lexceptionDir = lBaseExceptionDir;
                    if ((new File(lexceptionDir + "/" + lPID).isDirectory ())) {
                        lTargetExceptionDir = lexceptionDir + "/" + lPID;
                    }
                }
                if (lTargetExceptionDir == null) {
                    lTargetExceptionDir = lBaseExceptionDir;
                }

                // When no exception directory is configured the file stays where it is, but the
                // empty list still drops it from further processing.
                if (! Util.isBlank(lTargetExceptionDir)) {
                    String lExceptionFile = lTargetExceptionDir + "/" + xFileInfo.getFilename();
                    FileUtilities.renameFile (xFileInfo.getPath(), lExceptionFile);
                    Util_Logger.warning(logger,"Detected problem translating "+xFileInfo.getFilename()+", moving to "+lTargetExceptionDir);
                }
            } catch (Exception e) {
                // A failed move is only logged, so the file may remain in the working directory.
                Util_Logger.errorNoRaise(logger,"Detected problem moving "+xFileInfo.getFilename()+" to Exception folder. "+e.getLocalizedMessage());
            }

        }

        // Empty when translation failed, whether or not the file was moved.
        return lReturnList;
    }

}
