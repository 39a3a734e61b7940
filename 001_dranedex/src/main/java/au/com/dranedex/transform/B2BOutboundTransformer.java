/*
 * Checks and rewrites outbound aseXML transaction documents held as W3C DOM trees, plugging into
 * B2BTransformerBase through overridden hooks. preTransformValidations rejects unsupported
 * transaction groups, transactionTypeValidation requires each ServiceOrderRequest work type and
 * subtype to appear in a per-thread mapping, and applyAdditionalTransformations edits the document
 * in place in a fixed sequence of steps. Those steps add De-energisationReason, LifeSupport and
 * Co-ordinationRequired elements, remap work types through the same mapping, replace a few fixed
 * phrases and enforce contact, customer and life support rules. All settings come from one
 * Properties object loaded in the constructor and read with keys prefixed by the batcher thread
 * index.
 */
package au.com.dranedex.transform;

import au.com.dranedex.Pdr.Batcher.Transport.pdrFileTranslationInt;
import au.com.dranedex.Pdr.Batcher.pdrBatcher;
import au.com.dranedex.Util.FtpFileInfo;
import au.com.dranedex.Util.Util;
import au.com.dranedex.Util.Util_Logger;
import au.com.dranedex.common.B2BConstants;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each lookup in propFile uses a key of the form batcher_thread_<threadIndex>_..., so every
 * batcher thread can carry its own mapping and life support pattern, and the constants below are
 * the defaults passed with each lookup.
 */
public class B2BOutboundTransformer extends B2BTransformerBase implements pdrFileTranslationInt {

	/**
	 * The same versions appear here comma-separated and in DEFAULT_SUPPORTED_TRANSFORM
	 * pipe-separated; both are handed unchanged to the base constructor.
	 */
	private static final String DEFAULT_SUPPORTED_VERSIONS = "r32,r36";
	private static final String DEFAULT_SUPPORTED_TRANSFORM = "r32|r36";
	private static final String DEFAULT_TRANSFORM_SUPPORTED_TRANSGROUPS = "SORD";
	/**
	 * Of these transaction types, only ServiceOrderRequest gets an extra check, in
	 * transactionTypeValidation.
	 */
	private static final String DEFAULT_TRANSFORM_SUPPORTED_TRANSTYPES = "ServiceOrderRequest,MessageAcknowledgement,TransactionAcknowledgement";
	// Each entry: workType|workSubType|new workType|new workSubType
	private static final String DEFAULT_TRANSFORM_SO_TYPE_SUBTYPE_MAPPING = "Re-energisation|After Disconnection For Non-Payment|Re-energisation|After Disconnection For Non-Payment,Re-energisation|Sticker Removal|Re-energisation|Move-in,Re-energisation|Retrospective Move-in|Re-energisation|Retrospective Move-in,Re-energisation|New Reading Required|Re-energisation|New Reading Required,Re-energisation||Re-energisation|Recipient Discretion,De-energisation|Remove Fuse|De-energisation|Remove Fuse,De-energisation|Remove Fuse (Non-Payment)|De-energisation|Remove Fuse,De-energisation|Pillar-Box Pit Or Pole-Top|De-energisation|Disconnect at Pillar-Box Pit Or Pole-Top,De-energisation|Pillar-Box Pit Or Pole-Top (Non-Payment)|De-energisation|Disconnect at Pillar-Box Pit Or Pole-Top,De-energisation|Sticker|De-energisation|Recipient Discretion,De-energisation||De-energisation|Recipient Discretion,Special Read|Check Read|Special Read|Check Read,Special Read|Final Read|Special Read|Final Read,Special Read||Special Read|";
	
	private static Logger logger = LoggerFactory.getLogger(B2BOutboundTransformer.class);

	/**
	 * Set once per instance and read again on every call, so the mapping and pattern lookups see
	 * this one Properties object for the life of the transformer.
	 */
	private Properties propFile;

	public B2BOutboundTransformer() throws Exception {
		super("outbound", DEFAULT_SUPPORTED_VERSIONS, DEFAULT_TRANSFORM_SUPPORTED_TRANSGROUPS, DEFAULT_TRANSFORM_SUPPORTED_TRANSTYPES, DEFAULT_SUPPORTED_TRANSFORM);

		// Assigned only after super(...) returns, so any base-class code that runs during
		// construction sees propFile as null.
		propFile = Util.getPropertiesObject(pdrBatcher.PROPERTIES_FILE);
	}

	public String getId() {
		// Fixed identifier that does not depend on configuration or thread.
		return "B2B_TRANSFORM_OUTBOUND_R32R36";
	}

	public boolean acceptFile(FtpFileInfo ftpFileInfo) {
		Util_Logger.debug(logger, "Accepting file " + ftpFileInfo.getName());

		// No filtering happens here; every file is accepted and only its name is logged.
		return true;
	}
	
	/**
	 * Returns true when style equals, ignoring case, the first two fields of any mapping entry
	 * joined by a colon. For example the default entry Special Read|Check Read|Special Read|Check
	 * Read gives the key Special Read:Check Read, and Re-energisation||Re-energisation|Recipient
	 * Discretion gives Re-energisation:, which matches a WorkType with an empty workSubType. The
	 * loop never stops early, so every entry is scanned.
	 */
	private boolean isSupportedTransSubtype(String style, int threadIndex) {
		
		boolean isSupportedTransSubtype = false;
		
		String strAllTransformStyles = Util.getProperty(propFile,"batcher_thread_" + threadIndex + "_b2b_transform_outbound_transform_so_type_subtype_mapping", DEFAULT_TRANSFORM_SO_TYPE_SUBTYPE_MAPPING);
		
		String[] arrAllTransformStyles = null;
		String[] arrstrAllTransformStyles = null;
		
		String allCSStyle = null;
		
		if (!Util.isBlank(strAllTransformStyles)) {
			// Entries are split on commas, so no work type or subtype in the mapping can itself
			// contain a comma.
			arrAllTransformStyles = strAllTransformStyles.split(",");
			
			for (int i = 0; i < arrAllTransformStyles.length; i++) {
				if (!Util.isBlank(arrAllTransformStyles[i])){
				
					String transFormStyles = null;
					
					// String.split drops trailing empty strings, so an entry ending in a pipe such
					// as Special Read||Special Read| would lose its last field; the added space
					// keeps four fields: Special Read, empty, Special Read and a space.
					if (arrAllTransformStyles[i].endsWith("|")) {
						transFormStyles = arrAllTransformStyles[i].replace("|", ":") + " ";
					} else {
						transFormStyles = arrAllTransformStyles[i].replace("|", ":");
					}
					
					arrstrAllTransformStyles = transFormStyles.split(":");
					
					// Both fields are trimmed, so spaces around the pipes in the property do not
					// affect matching; each entry needs at least two pipe-separated fields for
					// index 1 to exist.
					allCSStyle = arrstrAllTransformStyles[0].trim() + ":"  + arrstrAllTransformStyles[1].trim();
					
					if (style.equalsIgnoreCase(allCSStyle)) {
						isSupportedTransSubtype = true;
					} 
				}
			}
		}

		return isSupportedTransSubtype;
	}

	/**
	 * Rewrites document in place and returns it. Any exception, including the validation exceptions
	 * thrown below, is logged by the catch at the end and raised as an ApplicationException, so
	 * the file fails.
	 */
	@Override
	protected Document applyAdditionalTransformations(Document document, int threadIndex) throws Exception {

		Element transElem = null;
		NodeList soElems = null;
		NodeList rqData = null;
		Element eleSOType = null;
		Element elementDeenergisation = null;
		String deenergisationReason = "";
		
		Element elementContactDetailMandatoryInfo = null;
		String lifeSupportIndicatorKeyWord = null;
		
		try {
			
			// Every step below starts from this Transactions element and checks it for null, so a
			// document without ase:aseXML/Transactions comes back unchanged.
			transElem = DOMHelper.getElementNode(document,"ase:aseXML/Transactions");
		
			// Runs before the work type remapping because, under the default mapping, that step
			// turns Remove Fuse (Non-Payment) into Remove Fuse, after which the non-payment reason
			// could no longer be told apart.
			if (transElem != null && transElem.getElementsByTagName("ServiceOrderRequest").getLength() > 0) {
			
				// getElementsByTagName returns every RequestData at any depth below Transactions,
				// so the parent check below limits this step to those directly under a
				// ServiceOrderRequest.
				rqData = transElem.getElementsByTagName("RequestData");
				
				for(int iReq = 0; iReq < rqData.getLength(); iReq++) {

					Element eleReqData = (Element) rqData.item(iReq);
					NodeList wrkType = null;
					Element eleWrkType = null;
					
					if (eleReqData.getParentNode().getNodeName().equalsIgnoreCase("ServiceOrderRequest")){
						
						wrkType = ((Element) eleReqData.getParentNode()).getElementsByTagName("ServiceOrder");
						
						// Only the first ServiceOrder of the request and the first WorkType inside
						// it are consulted.
						eleSOType = (Element) wrkType.item(0);
						wrkType = eleSOType.getElementsByTagName("WorkType");
						
						if (wrkType.getLength() > 0){
							eleWrkType = (Element) wrkType.item(0);
						}
						if (eleWrkType != null) {
							
							String eleWrkSubType = eleWrkType.getAttribute("workSubType");
							
							if (eleWrkType.getTextContent().equalsIgnoreCase("De-energisation")){
								
								if (eleWrkSubType.equalsIgnoreCase("Remove Fuse (Non-Payment)") || eleWrkSubType.equalsIgnoreCase("Pillar-Box Pit Or Pole-Top (Non-Payment)")) {
									deenergisationReason = "Non-Payment (DNP)";
								}  else {
									deenergisationReason = "Other";
								}

								elementDeenergisation = document.createElement("De-energisationReason");
								elementDeenergisation.appendChild(document.createTextNode(deenergisationReason));
								// Appended as the last child of RequestData; LifeSupport and
								// Co-ordinationRequired are appended after it by later steps, so
								// the child order follows the order of the steps.
								eleReqData.appendChild(elementDeenergisation);
							}
						}	
					}
				}
			}
			
			// Runs only when both a ServiceOrderType and a WorkType exist, and then handles every
			// WorkType below Transactions, not just the first per request.
			if (transElem != null && transElem.getElementsByTagName("ServiceOrderType").getLength() > 0 && transElem.getElementsByTagName("WorkType").getLength() > 0) {
				
				soElems = transElem.getElementsByTagName("WorkType");
				Element eleWrkType = null;
			
				for(int iWrkType = 0; iWrkType < soElems.getLength(); iWrkType++) {
					
					Node node = soElems.item(iWrkType);
					eleWrkType = (Element) node;
					
					// The element three levels above WorkType is the one whose actionType is read;
					// the cast assumes an Element sits there.
					Element nodeServiceMessage = (Element) node.getParentNode().getParentNode().getParentNode();
					String strActionType = nodeServiceMessage.getAttribute("actionType");
					
					// Cancel action Service orders are transformed only when they carry a work type or sub type
					if (!strActionType.equalsIgnoreCase("Cancel") || (eleWrkType != null && !eleWrkType.getTextContent().equalsIgnoreCase("") ) || (eleWrkType.getAttribute("workSubType") != null && !eleWrkType.getAttribute("workSubType").equalsIgnoreCase("")) ) {
			
						String strAllTransformStyles = Util.getProperty(propFile,"batcher_thread_" + threadIndex + "_b2b_transform_outbound_transform_so_type_subtype_mapping", DEFAULT_TRANSFORM_SO_TYPE_SUBTYPE_MAPPING);
				
						String[] arrAllTransformStyles = null;
						String[] arrstrAllTransformStyles = null;
				
						String allCSStyle = null;
				
						if (!Util.isBlank(strAllTransformStyles)) {
							arrAllTransformStyles = strAllTransformStyles.split(",");
					
							for (int i = 0; i < arrAllTransformStyles.length; i++) {
								if (!Util.isBlank(arrAllTransformStyles[i])){
								
									String transFormStyles = null;
									
									// Here the padding matters more, since index 3 is read below:
									// without the space, Special Read||Special Read| would split
									// into three fields and index 3 would not exist.
									if (arrAllTransformStyles[i].endsWith("|")) {
										transFormStyles = arrAllTransformStyles[i].replace("|", ":") + " ";
									} else {
										transFormStyles = arrAllTransformStyles[i].replace("|", ":");
									}
									
									arrstrAllTransformStyles = transFormStyles.split(":");
							
									allCSStyle = arrstrAllTransformStyles[0].trim() + ":"  + arrstrAllTransformStyles[1].trim();
							
									// The key is built from the live element on each pass and the
									// loop continues after a match, so later entries are compared
									// with already rewritten values. Example: De-energisation with
									// subtype Remove Fuse (Non-Payment) matches its entry and
									// becomes De-energisation with subtype Remove Fuse.
									if ((eleWrkType.getTextContent()+ ":" + eleWrkType.getAttribute("workSubType")).equalsIgnoreCase(allCSStyle)) {
										// An empty new work type, or one equal to the current text
										// ignoring case, leaves the text untouched.
										if (!arrstrAllTransformStyles[2].trim().equalsIgnoreCase("") && !eleWrkType.getTextContent().equalsIgnoreCase(arrstrAllTransformStyles[2].trim())) {
											eleWrkType.setTextContent(arrstrAllTransformStyles[2].trim());
										}
										// A blank fourth field, as in Special Read||Special Read|
										// whose padding space trims to empty, leaves workSubType
										// as it is; the attribute is never removed here.
										if (!arrstrAllTransformStyles[3].trim().equalsIgnoreCase("")) {
											eleWrkType.setAttribute("workSubType", arrstrAllTransformStyles[3].trim());
										}
									}
								}
							}
						}
					}
				}
			}
			
			if (transElem != null && transElem.getElementsByTagName("ServiceOrderRequest").getLength() > 0) {
				// Applies to every ServicePoint under Transactions once any ServiceOrderRequest
				// exists, and looks only at each one's first AccessDetails, whose whole text must
				// match ignoring case.
				soElems = transElem.getElementsByTagName("ServicePoint");
				Element eleAccessDetails = null;
				for(int iSO = 0; iSO < soElems.getLength(); iSO++) {
					Element eleServicePoint = (Element) soElems.item(iSO);
					NodeList biAccessDetails = eleServicePoint.getElementsByTagName("AccessDetails");
					if (biAccessDetails.getLength() > 0){
						eleAccessDetails = (Element) biAccessDetails.item(0);
						
						if (eleAccessDetails.getTextContent().equalsIgnoreCase("Not Known To Retailer")){
							eleAccessDetails.setTextContent("Not Known To Initiator");
						}
					}
				}
			}
		
			// Contact details Data Validation
			if (transElem != null && transElem.getElementsByTagName("ServiceOrderRequest").getLength() > 0) {
				rqData = transElem.getElementsByTagName("RequestData");
				Element eleReqData = null;

				for(int iReq = 0; iReq < rqData.getLength(); iReq++) {
					Node node = rqData.item(iReq);
					eleReqData = (Element) node;
					
					// The direct parent of RequestData supplies actionType and its grandparent the
					// transactionID used in messages; this step does not check that the parent is
					// a ServiceOrderRequest.
					Element nodeServiceMessage = (Element) node.getParentNode();
					String strActionType = nodeServiceMessage.getAttribute("actionType");
					
					// Skip Cancel action Service orders
					if (!strActionType.equalsIgnoreCase("Cancel")){
						
						String stServiceOrderRequestID = ((Element) eleReqData.getParentNode().getParentNode()).getAttribute("transactionID");
						
						NodeList contactDetails = ((Element) eleReqData.getParentNode()).getElementsByTagName("ContactDetail");
						
						if (contactDetails.getLength() > 0){
							elementContactDetailMandatoryInfo = (Element) contactDetails.item(0);
							
							
							if (elementContactDetailMandatoryInfo != null) {
								// Only the first ContactDetail is checked, and a request with none
								// passes; it needs a PersonName, BusinessName or ContactName at
								// any depth and also a PhoneNumber.
								if ((elementContactDetailMandatoryInfo.getElementsByTagName("PersonName").getLength() > 0 || elementContactDetailMandatoryInfo.getElementsByTagName("BusinessName").getLength() > 0 || elementContactDetailMandatoryInfo.getElementsByTagName("ContactName").getLength() > 0) && elementContactDetailMandatoryInfo.getElementsByTagName("PhoneNumber").getLength() > 0) {
								} else {
									// The throw leaves this loop and skips every later step,
									// including life support parsing and the Co-ordinationRequired
									// append, before reaching the catch at the end.
									throw new Exception("Contact Name and/or PhoneNumber missing in ContactDetail for Transaction ID "+ stServiceOrderRequestID);
								}
							}
						}
					}
				}
			}
		
			// Customer details are mandatory when CustomerConsultationRequired is true
			if (transElem != null && transElem.getElementsByTagName("ServiceOrderRequest").getLength() > 0 && transElem.getElementsByTagName("CustomerConsultationRequired").getLength() > 0) {
				rqData = transElem.getElementsByTagName("RequestData");
				Element eleReqData = null;
				Element elementCustomerConsultationRequired = null;

				for(int iReq = 0; iReq < rqData.getLength(); iReq++) {
					Node node = rqData.item(iReq);
					eleReqData = (Element) node;
					// Only the first CustomerConsultationRequired under each RequestData counts; a
					// RequestData without one is skipped by the null check below.
					elementCustomerConsultationRequired = (Element) eleReqData.getElementsByTagName("CustomerConsultationRequired").item(0);
					
					Element nodeServiceMessage = (Element) node.getParentNode();
					String strActionType = nodeServiceMessage.getAttribute("actionType");
					
					// Skip Cancel action Service orders
					if (!strActionType.equalsIgnoreCase("Cancel") && elementCustomerConsultationRequired!= null){
						String strCustomerConsultationRequired = elementCustomerConsultationRequired.getTextContent();
						
						// The text must equal true ignoring case; any other value needs no
						// CustomerDetail.
						if (strCustomerConsultationRequired.equalsIgnoreCase("true")){

							String stServiceOrderRequestID = ((Element) eleReqData.getParentNode().getParentNode()).getAttribute("transactionID");
							
							NodeList elementCustomerDetails = ((Element) eleReqData.getParentNode()).getElementsByTagName("CustomerDetail");
							
							if (elementCustomerDetails.getLength() > 0){
								// Only the first CustomerDetail is checked, with the same
								// name-plus-phone rule as ContactDetail.
								elementContactDetailMandatoryInfo = (Element) elementCustomerDetails.item(0);
							} else {
								throw new Exception("CustomerDetail missing for Transaction ID "+ stServiceOrderRequestID);
							}
							
							
							if (elementContactDetailMandatoryInfo != null) {
								if ((elementContactDetailMandatoryInfo.getElementsByTagName("PersonName").getLength() > 0 || elementContactDetailMandatoryInfo.getElementsByTagName("BusinessName").getLength() > 0 || elementContactDetailMandatoryInfo.getElementsByTagName("ContactName").getLength() > 0) && elementContactDetailMandatoryInfo.getElementsByTagName("PhoneNumber").getLength() > 0) {
								} else {
									throw new Exception("Contact Name and/or PhoneNumber missing in CustomerDetail for Transaction ID "+ stServiceOrderRequestID);
								}
							} else {
								throw new Exception("CustomerDetail missing for Transaction ID "+ stServiceOrderRequestID);
							}
								
						}
					}
				}
			}
		
		
			// Life Support Data Validation
			if (transElem != null && transElem.getElementsByTagName("ServiceOrderRequest").getLength() > 0 && transElem.getElementsByTagName("RequestData").getLength() > 0) {
				
				lifeSupportIndicatorKeyWord = Util.getProperty(propFile,"batcher_thread_" + threadIndex + "_lifesupport_pattern", B2BConstants.LIFESUPPORT_PATTERN); // <V> stands for the Y or N flag in CommentLine 1 of Special Instructions
			
				rqData = transElem.getElementsByTagName("RequestData");
				Element eleReqData = null;
				
				Element elementCommentLine = null;
				String stCommentLine = null;
				

				for(int iReq = 0; iReq < rqData.getLength(); iReq++) {
					Node node = rqData.item(iReq);
					eleReqData = (Element) node;
					
					if (eleReqData.getParentNode().getNodeName().equalsIgnoreCase("ServiceOrderRequest")){
					
						Element nodeServiceMessage = (Element) node.getParentNode();
						String strActionType = nodeServiceMessage.getAttribute("actionType");
						// Cancel requests escape every failure below, yet a Y or N flag found
						// anywhere in their comment line is still converted and stripped.
						boolean boolCancelAction = strActionType.equalsIgnoreCase("Cancel")?true:false;
						
						String stServiceOrderRequestID = ((Element) eleReqData.getParentNode().getParentNode()).getAttribute("transactionID");
					
						NodeList biCommentLine = eleReqData.getElementsByTagName("SpecialInstructions");
						// Each request reads its own comment line
						stCommentLine = null;
						
						if (biCommentLine.getLength() > 0){
							
							Element eleSpecialInstructions = (Element) biCommentLine.item(0);
							// Only the first CommentLine of the first SpecialInstructions is read;
							// with no SpecialInstructions stCommentLine stays null and counts as
							// empty.
							elementCommentLine = (Element) eleSpecialInstructions.getElementsByTagName("CommentLine").item(0);
							stCommentLine = elementCommentLine.getTextContent();
						}
						
						if (stCommentLine != null && !stCommentLine.equalsIgnoreCase("")) { 			
						
							// Y is tested before N, so a line holding both flagged forms gives
							// Yes. Because contains already holds, indexOf is not negative and <=
							// 0 means the flagged pattern must start the line; Cancel requests
							// accept it at any position.
							if (stCommentLine.contains(lifeSupportIndicatorKeyWord.replace("<V>","Y"))){
								
								if (stCommentLine.indexOf(lifeSupportIndicatorKeyWord.replace("<V>","Y")) <= 0 || boolCancelAction){
									
									Element elementLifeSupport = document.createElement("LifeSupport");
									elementLifeSupport.appendChild(document.createTextNode("Yes"));
									eleReqData.appendChild(elementLifeSupport);
									
									// String.replace removes every occurrence of the flagged
									// pattern, not only the leading one, and keeps the rest of the
									// comment text.
									elementCommentLine.setTextContent(stCommentLine.replace(lifeSupportIndicatorKeyWord.replace("<V>", "Y"), ""));
									
									// An emptied line is removed only when SpecialInstructions
									// holds more than one CommentLine, so a sole CommentLine stays
									// with empty text; DOMHelper.clean is then applied to its
									// parent.
									if (elementCommentLine.getTextContent().equalsIgnoreCase("")){
										
										if (((Element) eleReqData.getElementsByTagName("SpecialInstructions").item(0)).getElementsByTagName("CommentLine").getLength() > 1){
											
											Node parent = elementCommentLine.getParentNode();
											parent.removeChild(elementCommentLine);
											DOMHelper.clean(parent);
										}
									}
								} else {
									throw new Exception("Comment Line 1 of Special Instructions should start with Life Support Pattern for Transaction ID "+ stServiceOrderRequestID);
								}
							} else if (stCommentLine.contains(lifeSupportIndicatorKeyWord.replace("<V>","N"))){
								
								// Same rules as the Y branch, producing LifeSupport No.
								if (stCommentLine.indexOf(lifeSupportIndicatorKeyWord.replace("<V>","N")) <= 0 || boolCancelAction){
								
									Element elementLifeSupport = document.createElement("LifeSupport");
									elementLifeSupport.appendChild(document.createTextNode("No"));
									eleReqData.appendChild(elementLifeSupport);
								
									elementCommentLine.setTextContent(stCommentLine.replace(lifeSupportIndicatorKeyWord.replace("<V>", "N"), ""));
									
									if (elementCommentLine.getTextContent().equalsIgnoreCase("")){
										
										if (((Element) eleReqData.getElementsByTagName("SpecialInstructions").item(0)).getElementsByTagName("CommentLine").getLength() > 1){
											
											Node parent = elementCommentLine.getParentNode();
											parent.removeChild(elementCommentLine);
											DOMHelper.clean(parent);
										}
									}
								} else {
									throw new Exception("Comment Line 1 of Special Instructions should start with Life Support Pattern for Transaction ID "+ stServiceOrderRequestID);
								}
							} else if (stCommentLine.contains(lifeSupportIndicatorKeyWord.replace("<V>",""))){
								
								if (!boolCancelAction){
									throw new Exception("Life Support Pattern in Comment Line 1 of Special Instructions cannot have blank flag value for Transaction ID "+ stServiceOrderRequestID);
								}
							} else if (stCommentLine.startsWith(lifeSupportIndicatorKeyWord.substring(0, 1), 0) && !boolCancelAction){								
								String lifeSupportInfo = stCommentLine.substring(0, stCommentLine.indexOf(lifeSupportIndicatorKeyWord.substring(0, 1), 1) + 1);
								
								// The substring before the first < is the pattern text ahead of
								// the flag placeholder, so a candidate with that prefix and the
								// closing character but some other flag gets the first message;
								// anything else gets the second.
								if (lifeSupportInfo.startsWith(lifeSupportIndicatorKeyWord.substring(0, lifeSupportIndicatorKeyWord.indexOf("<"))) && lifeSupportInfo.endsWith(lifeSupportIndicatorKeyWord.substring(0, 1))){
									throw new Exception("Life Support Pattern in Comment Line 1 of Special Instructions cannot have flag values other than Y or N for Transaction ID "+ stServiceOrderRequestID);
								} else {
									throw new Exception("Life Support Information " + lifeSupportInfo + " in Comment Line 1 of Special Instructions not adhering to configured pattern " + lifeSupportIndicatorKeyWord + " for Transaction ID "+ stServiceOrderRequestID);
								}
							} else {
								// A Cancel request whose line has no trace of the pattern passes
								// with its comment unchanged.
								if (!boolCancelAction){
									throw new Exception("Comment Line 1 of Special Instructions should contain Life Support Pattern for Transaction ID "+ stServiceOrderRequestID);
								}
							}
						} else if (!boolCancelAction){
							// Covers both a missing SpecialInstructions and an empty first comment
							// line.
							throw new Exception("Comment Line 1 of Special Instructions cannot be empty for Transaction ID "+ stServiceOrderRequestID);
						}
					}
				}
			}
		
		
			// Service Order Request Data tag <RequestData> appended with <Co-ordinationRequired>No</Co-ordinationRequired>
			
			
			if (transElem != null && transElem.getElementsByTagName("ServiceOrderRequest").getLength() > 0 && transElem.getElementsByTagName("RequestData").getLength() > 0) {
				rqData = transElem.getElementsByTagName("RequestData");
				Element eleReqData = null;	
			
				for(int iReq = 0; iReq < rqData.getLength(); iReq++) {
					eleReqData = (Element) rqData.item(iReq);
					// Added to each RequestData directly under a ServiceOrderRequest, Cancel
					// requests included, after any elements appended by earlier steps.
					if (eleReqData.getParentNode().getNodeName().equalsIgnoreCase("ServiceOrderRequest")){
						Element elementCoordinationRequired = document.createElement("Co-ordinationRequired");
						elementCoordinationRequired.appendChild(document.createTextNode("No"));
						eleReqData.appendChild(elementCoordinationRequired);
					}
				}
			}
			
			
			// Meter Data Verify Request investigation codes
			//         'Recipient Not Responsible For The NMI', 'Require Latest Version',
			//         'Customer Away', 'Customer Query', 'Customer Read', 'High Account' and 'Zero Consumption' are transformed as 'Other'
			// 		  Other values to be passed same as incoming
			
			if (transElem != null && transElem.getElementsByTagName("MeterDataVerifyRequest").getLength() > 0 && transElem.getElementsByTagName("InvestigationCode").getLength() > 0) {
				rqData = transElem.getElementsByTagName("VerifyRequestData");
				Element eleReqData = null;
				Element elementInvestigationCode = null;
				String stInvestigationCodeScenarios = null;
						

				for(int iReq = 0; iReq < rqData.getLength(); iReq++) {
					eleReqData = (Element) rqData.item(iReq);
					
					// Only VerifyRequestData directly under MeterDataVerifyRequest is handled, and
					// only its first InvestigationCode, compared as whole text ignoring case.
					if (eleReqData.getParentNode().getNodeName().equalsIgnoreCase("MeterDataVerifyRequest")){
				
						elementInvestigationCode = (Element) eleReqData.getElementsByTagName("InvestigationCode").item(0);
						stInvestigationCodeScenarios = elementInvestigationCode.getTextContent();
			
						if (stInvestigationCodeScenarios.equalsIgnoreCase("Recipient Not Responsible For The NMI") || stInvestigationCodeScenarios.equalsIgnoreCase("Require Latest Version") || stInvestigationCodeScenarios.equalsIgnoreCase("Customer Away") || stInvestigationCodeScenarios.equalsIgnoreCase("Customer Query") || stInvestigationCodeScenarios.equalsIgnoreCase("Customer Read") || stInvestigationCodeScenarios.equalsIgnoreCase("High Account") || stInvestigationCodeScenarios.equalsIgnoreCase("Zero Consumption")) {
					
							elementInvestigationCode.setTextContent("Other");
						}
					}
				}
			}
			
			// Transform Amend Meter Route Details hazard description 'Not Known To Retailer' to 'Not Known To Initiator'
		
			if (transElem != null && transElem.getElementsByTagName("AmendMeterRouteDetails").getLength() > 0 && transElem.getElementsByTagName("Hazard").getLength() > 0) {
			
				soElems = transElem.getElementsByTagName("Hazard");
				Element elementHazardDescription = null;
			
				for(int iHzrd = 0; iHzrd < soElems.getLength(); iHzrd++) {
					Element elementHazard = (Element) soElems.item(iHzrd);
					// The grandparent check limits the rename to hazards of AmendMeterRouteDetails
					// transactions, and only the first Description under each Hazard is examined.
					if (elementHazard.getParentNode().getParentNode().getNodeName().equalsIgnoreCase("AmendMeterRouteDetails")){
					 
						NodeList hazrdDescription = elementHazard.getElementsByTagName("Description");
						elementHazardDescription = (Element) hazrdDescription.item(0);
					
						if (elementHazardDescription.getTextContent().equalsIgnoreCase("Not Known To Retailer")){
							elementHazardDescription.setTextContent("Not Known To Initiator");
						}
					}
				}
			}
		
		} catch (Exception ex) {
	    	// Nothing is rethrown here: a validation failure or any other exception ends the
	    	// remaining steps, is logged, and the method still returns the same Document with the
	    	// edits made before the throw.
	    	Util_Logger.error(logger,"Error applying additional transformations: "+ex.getMessage(), ex);
		}
		
		return document;
	}

	
	@Override
	protected boolean isPassThrough(final String transGroup, final int threadIndex) {
		// Returns false for every transaction group and thread.
		return false;
	}
	
	@Override
	protected void preTransformValidations(Document document, String transGroup, int threadIndex) throws Exception{
		
		// isSupportedTransgroup is inherited from the base class; the message names the per-thread
		// property where the group would have to be listed.
		if (!isSupportedTransgroup(transGroup, threadIndex)) {
			throw new Exception("Transaction Group " + transGroup + " is not in any of the supported transaction groups configured in parameter batcher_thread_"+ threadIndex + "_b2b_transform_outbound_transform_supported_transgroups.");
		}
	}
	
	@Override
	protected void transactionTypeValidation(Document document, List<String> transactionType, int threadIndex) throws Exception{
		
		// Only ServiceOrderRequest transactions are checked; other types pass without inspection.
		if(transactionType.contains("ServiceOrderRequest")){
			
			Element transElem = DOMHelper.getElementNode(document,"ase:aseXML/Transactions");
			
			NodeList soTransactions = (transElem).getElementsByTagName("ServiceOrderRequest");
			Node soElemNode = null;
			Element eleServMsg = null;
			Element eleWrkType = null;
			String strTransactionID = null;
			String allCSStyle = null;
			
			for(int iRqData = 0; iRqData < soTransactions.getLength(); iRqData++) {
				soElemNode = soTransactions.item(iRqData);
				// Reset for each request so a Cancel without WorkType is not checked against the
				// previous request's style.
				allCSStyle = null;
				
				eleServMsg = (Element) soElemNode.getParentNode();
				strTransactionID = eleServMsg.getAttribute("transactionID");
				
				if (((Element) soElemNode).getElementsByTagName("WorkType").getLength() > 0){
					eleWrkType = (Element) ((Element) soElemNode).getElementsByTagName("WorkType").item(0);
					// The type text is trimmed but the subtype is used as read; DOM returns an
					// empty string for a missing attribute, so Special Read with no subtype gives
					// Special Read:, matching the default entry Special Read||Special Read|.
					allCSStyle = eleWrkType.getTextContent().trim()+ ":" + eleWrkType.getAttribute("workSubType");
				} else {
					Element elemntActionType = (Element) soElemNode; 
					String strActionType = elemntActionType.getAttribute("actionType");
					if (!strActionType.equalsIgnoreCase("Cancel")){
						// A non-Cancel request without WorkType is checked as a bare colon, which
						// only an entry with two empty leading fields would match; no default
						// entry has that.
						allCSStyle = ":";
					}
				}
				if (allCSStyle!=null && !isSupportedTransSubtype(allCSStyle, threadIndex)) {
						// This throw is not caught in this class, so it reaches the caller, and
						// the first unsupported request ends the loop.
						throw new Exception("One of the ServiceOrderRequest Work Types " + allCSStyle+" is not configured for transformation in parameter batcher_thread_"+ threadIndex + "_b2b_transform_outbound_transform_so_type_subtype_mapping for transaction id: "+strTransactionID);
				}
			}
		}
	}

}
