package br.com.lanbemex.paizen.util;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.cxf.message.Message;

/**
 * JAX-WS handler that adds the credential header to outgoing requests and stores the session id
 * from responses in one static field shared by every instance.
 */
public class HeaderSoap implements SOAPHandler<SOAPMessageContext> {

	private String shopId;
	private String requestId;
	private String timestamp;
	private String mode;
	private String authToken;
	public static String JSESSIONID;

	public HeaderSoap(String shopId, String requestId, String timestamp, String mode, String authToken) {
		this.shopId = shopId;
		this.requestId = requestId;
		this.timestamp = timestamp;
		this.mode = mode;
		this.authToken = authToken;
	}

	@Override
	public void close(MessageContext context) {
	}

	@Override
	public boolean handleFault(SOAPMessageContext context) {
		// Returning false stops the remaining handlers from processing the fault.
		return false;
	}

	@Override
	public boolean handleMessage(SOAPMessageContext context) {
		Boolean outbound = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
		// Outbound messages get the header elements; inbound messages only have their cookie read.
		if (outbound) {
			SOAPMessage message = context.getMessage();
			try {
				SOAPEnvelope envelope = context.getMessage().getSOAPPart().getEnvelope();
				// An envelope that already has a header gets the elements in it, as SAAJ addHeader would throw.
				SOAPHeader header = envelope.getHeader() != null ? envelope.getHeader() : envelope.addHeader();
				
				// All five elements use the same namespace with an empty prefix.
				SOAPElement shopIdElement = header.addChildElement("shopId", "", "http://v5.ws.vads.ixleria.com/Header/");
				shopIdElement.addTextNode(shopId);
				
				SOAPElement requestIdElement = header.addChildElement("requestId", "", "http://v5.ws.vads.ixleria.com/Header/");
				requestIdElement.addTextNode(requestId);
				
				SOAPElement timestampElement = header.addChildElement("timestamp", "", "http://v5.ws.vads.ixleria.com/Header/");
				timestampElement.addTextNode(timestamp);
				
				SOAPElement modeElement = header.addChildElement("mode", "", "http://v5.ws.vads.ixleria.com/Header/");
				modeElement.addTextNode(mode);
				
				SOAPElement authTokenElement = header.addChildElement("authToken", "", "http://v5.ws.vads.ixleria.com/Header/");
				authTokenElement.addTextNode(authToken);

				// Commits the header edits to the message that gets sent.
				message.saveChanges();

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {

			try {

				// Keep the session id from the response cookie, without the route suffix after the dot
				Map<String, List<String>> headers = (Map<String, List<String>>) context.get(Message.PROTOCOL_HEADERS);
				// Only the first Set-Cookie value is used. If the header is absent, the exception
				// is caught and the previous value is kept.
				// The steps run under the class lock, so that replies on other threads don't mix them.
				synchronized (HeaderSoap.class) {
					JSESSIONID = headers.get("Set-Cookie").iterator().next();
					JSESSIONID = JSESSIONID.replace("JSESSIONID=", "");
					int pos = JSESSIONID.indexOf(".");
					// Example: "JSESSIONID=ABC123.node1" becomes "ABC123". With no dot, indexOf gives
					// -1 and substring throws, leaving the prefix-stripped value stored.
					JSESSIONID = JSESSIONID.substring(0, pos);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Lets the handler chain go on even when building the header failed.
		return true;
	}

	@Override
	public Set<QName> getHeaders() {
		// Null declares no header names this handler understands.
		return null;
	}

	public static synchronized String getJSESSIONID() {
		return JSESSIONID;
	}

	public static synchronized void setJSESSIONID(String jSESSIONID) {
		JSESSIONID = jSESSIONID;
	}

}
