/*
 * Adjusts inbound aseXML documents, by default of the SORD and MTRD groups, to r32 rules on top of
 * the generic handling in B2BTransformerBase. Before transforming, preTransformValidations rejects
 * any non-Event document whose Market contains "GAS" and any transaction group missing from the
 * per-thread processing list in the batcher properties. applyAdditionalTransformations then edits
 * the document in place: it drops ServiceOrderType, renames or collapses response codes, copies
 * product codes beyond the third into a Special Notes comment line and then deletes them, and
 * renames one hazard description. isPassThrough defers to the base class's isSupportedTransgroup.
 */
package au.com.dranedex.transform;

import au.com.dranedex.Pdr.Batcher.Transport.pdrFileTranslationInt;
import au.com.dranedex.Pdr.Batcher.pdrBatcher;
import au.com.dranedex.Util.ApplicationException;
import au.com.dranedex.Util.FtpFileInfo;
import au.com.dranedex.Util.Util;
import au.com.dranedex.Util.Util_Logger;
import au.com.dranedex.common.B2BConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is class implements the abstract Transformation interface with the customer rules for Inbound AseXML documents.The
 * class extends the java class B2BTransformerBase that completes the abstract logic of the interface.
 */
public class B2BInboundTransformer extends B2BTransformerBase implements pdrFileTranslationInt{

	private static Logger logger = LoggerFactory.getLogger(B2BInboundTransformer.class);
	
	/**
	 * These lists go to the base constructor. The transform list uses "|" as its separator, while
	 * the other lists are comma-separated.
	 */
	private static final String DEFAULT_SUPPORTED_VERSIONS="r36,r32";
	private static final String DEFAULT_SUPPORTED_TRANSFORM= "r36|r32";
	/**
	 * Default value for the per-thread property read in isSupportedTransgroupForProcessing.
	 */
	private static final String DEFAULT_SUPPORTED_TRANSGROUPS_FOR_PROCESSING = "SORD,MTRD";
	private static final String DEFAULT_TRANSFORM_SUPPORTED_TRANSGROUPS = "SORD,MTRD";
	private static final String DEFAULT_TRANSFORM_SUPPORTED_TRANSTYPES = "ServiceOrderResponse,MeterDataNotification,"
			+ "MessageAcknowledgement,TransactionAcknowledgement";
				
	/**
	 * Batcher properties loaded in the constructor and read on each call of
	 * isSupportedTransgroupForProcessing.
	 */
	private Properties propFile;
	
	public B2BInboundTransformer() throws Exception	
	{
		// Transformer ID, Source XSD Version, supported transgroups, supported transaction types, supported transformations.		
	
		super("inbound", DEFAULT_SUPPORTED_VERSIONS,DEFAULT_TRANSFORM_SUPPORTED_TRANSGROUPS,DEFAULT_TRANSFORM_SUPPORTED_TRANSTYPES,DEFAULT_SUPPORTED_TRANSFORM);
		propFile = Util.getPropertiesObject(pdrBatcher.PROPERTIES_FILE);
	}
	
	@Override
	public String getId() {
		return "B2B_TRANSFORM_INBOUND_R36R32";
	}

	/**
	 *  Overrides the accept file interface to log the incoming files to the transformer.
	 */
	@Override
	public boolean acceptFile(FtpFileInfo info) {
		// The only work done is the debug log, so every file offered here is accepted.
		Util_Logger.debug(logger, "Accepting file " + info.getName());
		return true;
	}
	
	/**
	 *  Extracts the Market Element tag from AseXml Header.
	 */
	private String getMarket(Document document) throws ApplicationException {	
		// Returns "" when Market is absent. Extraction errors are logged and raised as an
		// ApplicationException, so the file fails.
		String retValue = "";
		try {
			Element node = DOMHelper.getElementNode(document,"ase:aseXML/Header/Market");
			if (node != null) {
				retValue = node.getTextContent();
			}
		} catch (Exception e) {
			// A failure is only logged. The method still returns retValue, normally "", and
			// preTransformValidations then treats the document as having no market.
			Util_Logger.error(logger,"Error extracting Market from aseXML document: " + e.getMessage(), e);	
		}
		return retValue;
	}	
	
	/**
	 *  Checks if the Transaction Group is in the Supported Transaction Groups for Processing.
	 */
	private boolean isSupportedTransgroupForProcessing(String transGroup, int threadIndex) {
		boolean retValue = false;
						
		// The key includes the thread index, so each batcher thread can list its own groups.
		// Thread 2, for example, reads
		// batcher_thread_2_b2b_transform_inbound_supported_transgroups_for_processing and falls
		// back to SORD,MTRD.
		String supportedTransgroups = Util.getProperty(propFile, "batcher_thread_" + threadIndex + 
									  "_b2b_transform_inbound_supported_transgroups_for_processing", DEFAULT_SUPPORTED_TRANSGROUPS_FOR_PROCESSING);

		// When Util.isBlank reports the value as blank, the loop never runs and every transgroup
		// gets false.
		if (!Util.isBlank(supportedTransgroups)) {
			// Entries are trimmed and compared ignoring case, so "SORD, NMID" lists both.
			String[] transgroupList = supportedTransgroups.split(",");
			// The loop does not stop at the first match. The result is true if any entry matches.
			for (String supportedTransGroup : transgroupList) {
				if (!Util.isBlank(supportedTransGroup)) {
					if (transGroup.equalsIgnoreCase(supportedTransGroup.trim())) {
						retValue = true;
					}
				}
			}
		}
		return retValue;
	}
	
	/**
	 * Removes the Product Codes beyond the maximum supported in r32 from a Product node.
	 */    
	private void processProduct(Node productNode,Document doc) {		
		// getElementsByTagName searches all descendants, so nested Code elements count too. It
		// returns a live list that changes as nodes are removed.
		NodeList products = ((Element)productNode).getElementsByTagName("Code");
		List<Node> removeProducts =new ArrayList<Node>();
		if (products.getLength() > B2BConstants.MAX_PRODUCT_CODES_IN_R32)
		{
			// Nodes are collected first and removed afterwards, because removing them from the
			// live list mid-loop would shift indices and skip entries. With five codes, indices 3
			// and 4 are removed and the first three stay. THIRD_COMMENT_LINE (2) serves here as
			// the last kept index.
			for(int k=0;k<products.getLength();k++)
			{
				if(k>B2BConstants.THIRD_COMMENT_LINE)
				{
					removeProducts.add(products.item(k));
				}
			}
		}
		for (int index=0;index<removeProducts.size();index++)
		{
			Node removeProductNode = removeProducts.get(index);
			removeProductNode.getParentNode().removeChild(removeProductNode);
		}
	}

		
	@Override
	protected Document applyAdditionalTransformations(Document inputDoc, int threadIndex) throws Exception {
		// Every change below edits the caller's document in place, and that document is returned.
		try {
			// Remove the ServiceOrderType tags from every Service Order in a Service Order Response
			Element root = DOMHelper.getElementNode(inputDoc, "ase:aseXML/Transactions");
			// root is the Transactions element. When it is missing, every step below is skipped
			// and the document is returned unchanged.
			if(root!=null)
			{
				// The first three steps act only when some ServiceOrderResponse exists anywhere
				// under Transactions. The hazard step instead requires AmendMeterRouteDetails.
				if (root.getElementsByTagName("ServiceOrderResponse").getLength()>0)
				{
					// This collects every ServiceOrder under Transactions, not only those inside a
					// ServiceOrderResponse.
					NodeList sos = root.getElementsByTagName("ServiceOrder");
					for (int k = 0; k < sos.getLength(); k++) 
					{
						Element so = (Element)sos.item(k);
						if (so.getElementsByTagName("ServiceOrderType").getLength()>0)
						{
							DOMHelper.removeAll(so, Node.ELEMENT_NODE, "ServiceOrderType");		
	                    }
					}
				}			
			}
			// Map the Response Codes to their r32 equivalents
			if(root!=null)
			{				
				if (root.getElementsByTagName("ServiceOrderResponse").getLength()>0)
				{
					NodeList notificationDatas =   root.getElementsByTagName("NotificationData");
					for (int k = 0; k < notificationDatas.getLength(); k++) 
					{
						Node notificationNode = notificationDatas.item(k);
						{
							Element notificationElement=(Element)notificationNode;
							// Only the first ResponseCode under each NotificationData is examined.
							// Matching ignores case, and any code not listed keeps its text.
							NodeList responseCodeNode = notificationElement.getElementsByTagName("ResponseCode");
							if (responseCodeNode.getLength() > 0) {
								Element eResponseCode = (Element) responseCodeNode.item(0);
								String strresponseCode = eResponseCode.getTextContent();
								if(strresponseCode.equalsIgnoreCase("Request Submitted By Another Initiator"))
								{
									eResponseCode.setTextContent("Request Submitted By Another Retailer");
								}
								else if(strresponseCode.equalsIgnoreCase("Initiator Cancellation"))
								{
									eResponseCode.setTextContent("Retailer Cancellation");
								}
								else if(strresponseCode.equalsIgnoreCase("Recipient Cancellation"))
								{
									eResponseCode.setTextContent("Service Provider Cancellation");
								}
								else if(strresponseCode.equalsIgnoreCase("Tariff Change Not Approved")
										||strresponseCode.equalsIgnoreCase("Inadequate infrastructure")
										||strresponseCode.equalsIgnoreCase("No Comms")
										||strresponseCode.equalsIgnoreCase("Life Support")
										||strresponseCode.equalsIgnoreCase("Meter Not Retrieved")
										||strresponseCode.equalsIgnoreCase("Metering not compatible with proposed Tariff Change")
										||strresponseCode.equalsIgnoreCase("Shared Supply Point")
										||strresponseCode.equalsIgnoreCase("Site Already Energised")
										||strresponseCode.equalsIgnoreCase("Unknown Connection Status")
										)
								{
									// All nine codes in the condition above collapse to the single
									// value "Other".
									eResponseCode.setTextContent("Other");
								}
							}
						}
					}
				}		
			}
			
			// Add the additional product codes as a Special Notes comment line
			if(root!=null)
			{					
				if (root.getElementsByTagName("ServiceOrderResponse").getLength()>0)
				{
					Element notificationNode;
					NodeList notificationDatas =   root.getElementsByTagName("NotificationData");
					for (int k = 0; k < notificationDatas.getLength(); k++) 
					{
						notificationNode=(Element) notificationDatas.item(k);						
						NodeList products=notificationNode.getElementsByTagName("Product");
						Node productNode = null;
						// transactionID is read from the NotificationData's grandparent and used
						// only in error messages. DOM getAttribute returns "" when the attribute
						// is absent.
						String strTransactionID =((Element)(notificationNode.getParentNode().getParentNode())).getAttribute("transactionID");
						if (products.getLength() > 0 )
						{
							for (int h = 0;h < products.getLength(); h++)
							{
								productNode=products.item(h);
								DOMHelper.clean(productNode);		
								NodeList productCodes=((Element)productNode).getElementsByTagName("Code");								
								// Only a Product with four or more Code elements produces a note.
								if (productCodes.getLength() > 0 && productCodes.getLength()> B2BConstants.MAX_PRODUCT_CODES_IN_R32) 
								{									
									StringBuffer sb =new StringBuffer("PC=");
									// Codes from index 3 onward are joined, with a comma before
									// each one except the first. For codes A, B, C, D, E the note
									// is "PC=D,E".
									for (int i=0;i<productCodes.getLength();i++)
									{
										if (i >= B2BConstants.MAX_PRODUCT_CODES_IN_R32)	{
											if (i > B2BConstants.MAX_PRODUCT_CODES_IN_R32){
												sb.append(",");
											}
											sb.append(productCodes.item(i).getTextContent().trim());	
										}
									}
									String strNote=sb.toString();																
									// The trimmed note is checked. Exceeding 80 characters throws,
									// and the outer catch wraps the error, so the document fails
									// instead of being truncated.
									if(strNote.trim().length() > B2BConstants.ADDITIONAL_PRODUCT_CODE_FIELD_LENGTH){										
										throw new Exception ("Additional Product Code size exceeded 80 characters for Transaction ID " +strTransactionID);
									}
									NodeList specialNotes=notificationNode.getElementsByTagName("SpecialNotes");									
									// Both append branches below add the same CommentLine, holding
									// the trimmed note, at the end of the existing SpecialNotes.
									if (specialNotes!=null && specialNotes.getLength() > 0) {
										DOMHelper.clean(specialNotes.item(0));	
										// This is the index of the last CommentLine: -1 (an empty
										// SpecialNotes), 0 or 1 appends a line and 2 (three
										// lines) throws. Four or more lines fall to the else
										// branch and append.
										int commentLineLength = ((Element)specialNotes.item(0)).getElementsByTagName("CommentLine").getLength()-1;
										if(commentLineLength ==  B2BConstants.THIRD_COMMENT_LINE)
										{
											throw new Exception ("Comment Line 3 already exists for Transaction ID " +strTransactionID+". Cannot populate additional Product Codes." );
										}
										else if(commentLineLength ==  B2BConstants.SECOND_COMMENT_LINE)
										{									
											Element newCommentLine = inputDoc.createElement("CommentLine");
											newCommentLine.appendChild(inputDoc.createTextNode(strNote.trim()));
											specialNotes.item(0).appendChild(newCommentLine);												
										}											
										else
										{
											Element newCommentLine = inputDoc.createElement("CommentLine");
											newCommentLine.appendChild(inputDoc.createTextNode(strNote.trim()));
											specialNotes.item(0).appendChild(newCommentLine);
										}
									}	
									else
									{											
										// When there is no SpecialNotes, a new one with a single
										// CommentLine is inserted as the first child of
										// NotificationData. Under DOM rules, insertBefore with a
										// null reference child simply appends.
										Element specialNote = inputDoc.createElement("SpecialNotes");
										Element commentLine = inputDoc.createElement("CommentLine");
										commentLine.appendChild(inputDoc.createTextNode(strNote.trim()));
										specialNote.appendChild(commentLine);												
										notificationNode.insertBefore(specialNote, notificationNode.getFirstChild());
									}										
								}
								// Trimming runs after the note is built, because it deletes
								// exactly the codes the note copies. With three or fewer codes it
								// removes nothing.
								processProduct(productNode,inputDoc);
							}
						}
	                }
				}						
			}				
			// Change the Hazard Description "Not Known To Initiator" to "Not Known To Retailer"
			if(root!=null)
			{				
				if (root.getElementsByTagName("AmendMeterRouteDetails").getLength()>0)
				{
					if(root.getElementsByTagName("Hazard").getLength()>0)
					{							
						NodeList hazards = root.getElementsByTagName("Hazard");
						for (int k=0;k<hazards.getLength();k++) 
						{
							Element hazardElement = (Element)hazards.item(k);
							// Only hazards whose grandparent is AmendMeterRouteDetails are
							// changed. Hazard elements elsewhere in the document are left alone.
							Node hazardGrandParent=hazardElement.getParentNode().getParentNode();
							if(hazardGrandParent.getNodeName().equalsIgnoreCase("AmendMeterRouteDetails"))
							{										
								NodeList hazardDesc = hazardElement.getElementsByTagName("Description");
								// Only the first Description under the Hazard is read, and it is
								// compared ignoring case.
								Element hazardDescElement =(Element)hazardDesc.item(0);
								String hazardDescContent = hazardDescElement.getTextContent();

								if(hazardDescContent.equalsIgnoreCase("Not Known To Initiator"))
								{
									hazardDescElement.setTextContent("Not Known To Retailer");
								}
							}
						}
					}
				}		
			}
		} 
		catch (Exception e) 
		{
			// Every failure above, including the deliberate 80-character and third-comment-line
			// errors, is rethrown with this prefix and the original exception as its cause.
			throw new Exception("Error applying additional transformations: " + e.getMessage(), e);
		}			
		return inputDoc;
	}

	@Override
	protected void transactionTypeValidation(Document inputDoc, List<String> existingEngTranTypes, int threadIndex)
			throws Exception {
	}

	@Override
	protected boolean isPassThrough(String transgroup, int threadIndex) {		
		// Returns true exactly when the base class does not report the transgroup as supported for
		// this thread.
		return !isSupportedTransgroup(transgroup, threadIndex);
	}


	@Override
	protected void preTransformValidations(Document doc, String transgroup, int threadIndex) throws Exception {
		// gas markets are not supported, except for Event documents
		Element root = DOMHelper.getElementNode(doc, "ase:Event");
		// Documents with an ase:Event root skip the market check entirely.
		if(root ==null)
		{
			String market = getMarket(doc);
			// The check is a case-insensitive substring test, so any Market text containing "gas"
			// in any case is rejected.
			if (market != null && !market.equalsIgnoreCase("") && market.toUpperCase().contains("GAS")) 
			{
				throw new Exception("Market " + market + " is not a supported market.");
			}
		}
		
		// This check runs for Event documents too. The error message names the per-thread
		// property, so the configuration can be corrected.
		if(!isSupportedTransgroupForProcessing(transgroup, threadIndex))
		{
			throw new Exception("Transaction Group " + transgroup + " is not in any of the supported transaction groups for processing " +
								"configured in parameter batcher_thread_" + threadIndex + "_b2b_transform_inbound_supported_transgroups_for_processing.");
		}
		
	}
}
