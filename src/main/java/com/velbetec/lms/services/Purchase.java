/*
 * Wraps the LMS purchase calls: listing the plans a biller offers, and reporting a completed store
 * purchase to the server with the store's proof data. Most calls build the request through a
 * ServiceBase factory with TAG and a service name, add parameters, call callRemoteService and
 * parse the XML reply; MegaphonePurchase builds its HttpRequest directly. The purchase-done
 * methods return true for SUCCESS. PurchasePlansResponseParser turns each Plan element, with its
 * nested description, categories, image URL and color, into a PurchasePlan.
 */
package com.velbetec.lms.services;

import com.velbetec.common.http.HttpRequest;
import com.velbetec.common.http.HttpResponse;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Purchase{
	public static final String LMS_ERROR_CODE = "com.velbetec.lms.services.LMS_ERROR_CODE";
	public static final String PURCHASE_DATA = "com.velbetec.lms.services.PURCHASE_DATA";
	
	private static final String TAG = "SP WS_PURCH";
	
	/**
	 * Parameters are added in this order: session, biller, the catalog_v3 flag from API level 15,
	 * then each map entry. A null map throws NullPointerException at the loop.
	 */
	public static PurchasePlan[] getPurchasePlans(String sessionId, String billerId, Map<String, String> parameters) throws IOException, FailedLmsServiceCallException, SAXException{
		ServiceBase serviceBase = ServiceBase.createService(TAG, "PurchasePlan");		
		serviceBase.addParameter("session_id", sessionId);
		serviceBase.addParameter("biller_id", billerId);
		//From LMS API level 15 we request the V3 catalog
		if (EntryPoint.getAppDetails().getLmsApiVersion() >= 15)
			serviceBase.addParameter("catalog_v3", "true");
		
		//Set additional parameters
		for(Map.Entry<String, String> param : parameters.entrySet()) {			
			serviceBase.addParameter(param.getKey(), param.getValue());
		}
		
		// PurchasePlansResponse throws for any failing code other than ERROR_Unit_does_not_exist.
		String result = serviceBase.callRemoteService();
		PurchasePlansResponse purchasePlans = new PurchasePlansResponse(result);
		return purchasePlans.PurchasePlans;
	}	
	
	/**
	 * A unitId above zero asks for plans for that unit, e.g. 42 sends unit_id 42 with scope unit.
	 * Zero or a negative id sends only scope application.
	 */
	public static PurchasePlan[] getPurchasePlans(String sessionId, String billerId, long unitId) throws IOException, FailedLmsServiceCallException, SAXException{
		Map<String, String> parameters = new HashMap<String, String>();
		if (unitId > 0) {
			parameters.put("unit_id", Long.toString(unitId));
			parameters.put("scope", "unit");
		} else {
			//unit id is optional but scope must be passed so we assume application level subscription
			parameters.put("scope", "application");
		}
		return getPurchasePlans(sessionId, billerId, parameters);
	}
		
	public static boolean AndroidMarketInAppPurchaseDone(String sessionId, String signedData, String signature, PurchasePlan usedPlan) throws IOException, FailedLmsServiceCallException, SAXException{
		// Passes null when no plan is given, so the plan_id parameter is left out of the request.
		return AndroidMarketInAppPurchaseDone(sessionId, signedData, signature, usedPlan!=null?Long.valueOf(usedPlan.PlanId):null);
	}
	
	
	/**
	 * Sends the signed purchase data and its signature as a POST, and planId is optional.
	 */
	public static boolean AndroidMarketInAppPurchaseDone(String sessionId, String signedData, String signature, Long planId) throws IOException, FailedLmsServiceCallException, SAXException{
		ServiceBase serviceBase = ServiceBase.createPostService(TAG, "AndroidMarketInAppPurchaseDone");		
		serviceBase.addParameter("session_id", sessionId);
		serviceBase.addParameter("signed_data", signedData);
		serviceBase.addParameter("signature", signature);
		
		if(planId != null) {
			serviceBase.addParameter("plan_id", Long.toString(planId));
		}		
		
		String result = serviceBase.callRemoteService();

		LmsResponseBase.BasicResponse response = new LmsResponseBase.BasicResponse(result);
		
		// BasicResponse throws for any non-zero code before this comparison, so callers see a
		// failing code as FailedLmsServiceCallException.
		return response.ResultCode == LmsErrorCodes.SUCCESS;
	}
	
	/**
	 * Unlike the other purchase reports here, this one uses createService rather than
	 * createPostService.
	 */
	public static boolean BlueInAppPurchaseDone(String sessionId, String transactionId, String billerPlanId, long lmsPlanId) throws IOException, FailedLmsServiceCallException, SAXException{
		ServiceBase serviceBase = ServiceBase.createService(TAG, "BlueViaInAppPurchaseDone");		
		serviceBase.addParameter("session_id", sessionId);
		serviceBase.addParameter("transaction_id", transactionId);
		serviceBase.addParameter("biller_plan_id", billerPlanId);
		serviceBase.addParameter("plan_id", Long.toString(lmsPlanId));
		
		String result = serviceBase.callRemoteService();

		LmsResponseBase.BasicResponse response = new LmsResponseBase.BasicResponse(result);
		
		return response.ResultCode == LmsErrorCodes.SUCCESS;
	}
	
	/**
	 * Reports a purchase by the store's user id and purchase token as a POST, with the LMS plan
	 * id.
	 */
	public static boolean AmazonInAppPurchaseDone(String sessionId, String amazonUserId, String purchaseToken, long lmsPlanId) throws IOException, FailedLmsServiceCallException, SAXException{
		ServiceBase serviceBase = ServiceBase.createPostService(TAG, "AmazonAppstoreInAppPurchaseDone");		
		serviceBase.addParameter("session_id", sessionId);
		serviceBase.addParameter("amazon_user_id", amazonUserId);
		serviceBase.addParameter("purchase_token", purchaseToken);
		serviceBase.addParameter("plan_id", Long.toString(lmsPlanId));
		
		String result = serviceBase.callRemoteService();

		LmsResponseBase.BasicResponse response = new LmsResponseBase.BasicResponse(result);
		
		return response.ResultCode == LmsErrorCodes.SUCCESS;
	}
	
        /**
         * Sends the payment id, plan id, verify URL and purchase id as a POST.
         */
        public static boolean SamsungInAppPurchaseDone(String sessionId, String paymentId, long lmsPlanId, String verifyURL, String purchaseId) throws IOException, FailedLmsServiceCallException, SAXException {
            ServiceBase serviceBase = ServiceBase.createPostService(TAG, "SamsungInAppPurchaseDone");
            serviceBase.addParameter("session_id", sessionId);
            serviceBase.addParameter("payment_id", paymentId);
            serviceBase.addParameter("plan_id", Long.toString(lmsPlanId));
            serviceBase.addParameter("verify_url", verifyURL);
            serviceBase.addParameter("purchase_id", purchaseId);
            
            String result = serviceBase.callRemoteService();
            
            LmsResponseBase.BasicResponse response = new LmsResponseBase.BasicResponse(result);
            
            return response.ResultCode == LmsErrorCodes.SUCCESS;
	}
	
	
	/**
	 * Biller payment report carrying biller id, plan id and transaction id.
	 */
	public static boolean Payment(String sessionId, String billerId, long lmsPlanId, String transactionId) throws IOException, FailedLmsServiceCallException, SAXException{
		ServiceBase serviceBase = ServiceBase.createPostService(TAG, "Payment");		
		serviceBase.addParameter("session_id", sessionId);
		serviceBase.addParameter("biller_id", billerId);
		serviceBase.addParameter("plan_id", Long.toString(lmsPlanId));
		serviceBase.addParameter("transaction_id", transactionId);

		String result = serviceBase.callRemoteService();

		LmsResponseBase.BasicResponse response = new LmsResponseBase.BasicResponse(result);
		
		return response.ResultCode == LmsErrorCodes.SUCCESS;
	}

	/**
	 * Builds the HttpRequest directly instead of through ServiceBase, and sets no tag or user
	 * agent on it.
	 */
	public static boolean MegaphonePurchase(String sessionId, long planId) 
	throws FailedLmsServiceCallException, SAXException, IOException { 
		String url = EntryPoint.getConfig().getLmsServerAddress() + "/services/velbetec_rest/InPlatPay";  
		HttpRequest request = new HttpRequest(url, HttpRequest.RequestMethod.GET); 
		request.addParam("session_id", sessionId).addParam("plan_id", String.valueOf(planId));  
		HttpResponse response = request.execute(); 
		LmsResponseBase.BasicResponse result = new LmsResponseBase.BasicResponse(response.getResponseContent()); 
		return result.ResultCode == LmsErrorCodes.SUCCESS; 
	}
	
	/**
	 * Accepts ERROR_Unit_does_not_exist as non-failing, so asking for the plans of an unknown unit
	 * does not throw.
	 */
	static class PurchasePlansResponse extends LmsResponseBase{
        public final PurchasePlan[] PurchasePlans;
        
        public PurchasePlansResponse(String response)
                throws FailedLmsServiceCallException, SAXException {
            super(response);
           
            PurchasePlansResponseParser parser = (PurchasePlansResponseParser) getParser();
            // Copies the parser's list into an array in the order the Plan elements appeared.
            PurchasePlans = parser.purchasePlans.toArray(new PurchasePlan[]{});
        }
        
        @Override
        protected LmsResponseXmlParser createParser() {
            return new PurchasePlansResponseParser();
        }
        
        @Override
        public boolean isResultCodeMeansFail(int resultCode){
            return resultCode != LmsErrorCodes.SUCCESS && resultCode != LmsErrorCodes.ERROR_Unit_does_not_exist;
        }
    
	    /**
	     * Keeps the current Plan's values in fields and builds a PurchasePlan when that Plan
	     * element ends, so child element values go to the most recent Plan start.
	     */
	    private static class PurchasePlansResponseParser extends LmsResponseXmlParser{
	        private boolean inPlans = false;
	        private boolean inDescription = false;
	        private boolean inCategories = false;
	        private boolean inImageURL = false;
	        private boolean inBgColor = false;
	        
	        private long id;
	        private String billerPlanId;
	        private String title;
	        private BigDecimal price;
	        private String priceCurrency;
	        private StringBuilder description;
	        private String categories;
	        private String imageURL;
	        private String bgColor;
	        
	        public ArrayList<PurchasePlan> purchasePlans = new ArrayList<PurchasePlan>(); 
	        
	        public void startElement(String uri, String localName, String qName,
	                Attributes attributes) throws SAXException {
	
	            // Plan is only recognised inside Plans; a Plan tag outside it goes to the base
	            // parser.
	            if (localName.equals("Plans")){
	                inPlans = true;
	            }
	            else if(inPlans && localName.equals("Plan")){
	                // A missing id or price attribute makes parseLong or the BigDecimal
	                // constructor throw, which aborts the parse.
	                id = Long.parseLong(attributes.getValue("id"));
	                billerPlanId = attributes.getValue("billerPlanId");
	                title = attributes.getValue("title");
	                // BigDecimal keeps the price exact, e.g. 0.99 stays 0.99 instead of a binary
	                // approximation.
	                price = new BigDecimal(attributes.getValue("price"));
	                priceCurrency = attributes.getValue("priceCurrency");
	                // A fresh builder for each plan keeps one plan's description text from running
	                // into the next plan's.
	                description = new StringBuilder();
	                bgColor = null;
	            }
	            else if (localName.equals("Description")){
	                inDescription  = true;
	            }
	            else if (localName.equals("categories")){
	            	inCategories  = true;
	            }
                    else if(localName.equals("imageUrl")) {
                        inImageURL = true;
                    }
                    else if(localName.equals("color")) {
                        inBgColor = true;
                    }
	            else{
	                super.startElement(uri, localName, qName, attributes);
	            }
	        }
	        
	        /**
	         * A Plan end falls into the else branch, which builds the plan and then still passes
	         * the tag to the base parser.
	         */
	        public void endElement(String uri, String localName, String qName) throws SAXException {
	            if (localName.equals("Plans")){
	                inPlans = false;
	            }
	            else if (localName.equals("Description")){
	                inDescription = false;
	            }
	            else if (localName.equals("categories")){
	            	inCategories  = false;
	            }
                    else if(localName.equals("imageUrl")) {
                        inImageURL = false;
                    }
                    else if(localName.equals("color")) {
                        inBgColor = false;
                    }
	            else{
	                if (localName.equals("Plan")){		    			
	                	// Carriage returns are removed, so CRLF line breaks become plain newlines.
	                	String desc = description.toString().replace("\r", "");
	                    PurchasePlan purchasePlan = new PurchasePlan(id, billerPlanId, title, price, priceCurrency, desc, imageURL, categories, bgColor);
	                    purchasePlans.add(purchasePlan);
	                }
	                
	                super.endElement(uri, localName, qName);
	            }
	        }
	
	        public void characters(char[] ch, int start, int length)
	        throws SAXException {
	        	
	            // Description text is appended because it may arrive in several chunks. The null
	            // check covers a Description element seen before any Plan start.
	            if (inDescription && description != null){
	                description.append(ch, start, length);
	            }
	            else if(inCategories) {
	            	categories = new String(ch, start, length);
	            }
                    else if(inImageURL) {
                        imageURL = new String(ch, start, length);
                    }
                    else if(inBgColor) {
                        bgColor = new String(ch, start, length);
                    }
                    // All text, including text already stored above, is also passed to the base
                    // parser.
                    super.characters(ch, start, length);
                }	        
        }
    }
}
