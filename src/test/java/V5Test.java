/*
 * Runs every test against PaymentServiceStub on a free local port, fetching the WSDL from it, so
 * the stub's own address is the one the ports must report. dispatch() builds a fresh service with
 * fixed header values, and send() posts a ping body and returns the reply as text. That reply
 * holds the header elements the stub received. The tests share the static server and the static
 * session id behind HeaderSoap.getJSESSIONID, which each reply may change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.AddressingFeature;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixleria.vads.ws.v5.V5;
import com.sun.net.httpserver.HttpServer;

import br.com.lanbemex.paizen.util.HeaderSoap;

public class V5Test {

	static HttpServer server;
	static String address;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Port 0 lets the system pick a free port, and the real one is read back from the bound
		// address.
		server = PaymentServiceStub.start(0);
		address = "http://localhost:" + server.getAddress().getPort() + "/vads-ws/v5";
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop(0);
	}

	/**
	 * Each call builds a new service, so every Dispatch has its own request context and session.
	 * The resolver is set before createDispatch because the handler chain is fixed when the
	 * Dispatch is made.
	 */
	static <T> Dispatch<T> dispatch(Class<T> type, Service.Mode mode) throws Exception {
		V5 service = new V5(new URL(address + "?wsdl"));
		service.setHandlerResolver(portInfo -> List.of(new HeaderSoap("shop1", "req1", "2026-12-18T00:00:00Z", "TEST", "token1")));
		return service.createDispatch(new QName("http://v5.ws.vads.ixleria.com/", "PaymentAPIImplPort"), type, mode);
	}

	static String send(Dispatch<Source> dispatch) throws Exception {
		Source reply = dispatch.invoke(new StreamSource(new StringReader("<ping xmlns=\"http://v5.ws.vads.ixleria.com/\"/>")));
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(reply, new StreamResult(out));
		return out.toString();
	}

	@Test
	public void portIsBoundToTheWsdlAddress() throws Exception {
		V5 service = new V5(new URL(address + "?wsdl"));
		// Both overloads must give the soap:address from the WSDL, which the stub fills with its
		// own host and port.
		for (Object port : List.of(service.getPaymentAPIImplPort(), service.getPaymentAPIImplPort(new AddressingFeature()))) {
			assertEquals(address, ((BindingProvider) port).getRequestContext().get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY));
		}
	}

	@Test
	public void requestCarriesTheFiveHeaderValues() throws Exception {
		// The stub moves the received header children into the reply body, so finding them in the
		// reply shows they were sent.
		String reply = send(dispatch(Source.class, Service.Mode.PAYLOAD));
		String[][] sent = { { "shopId", "shop1" }, { "requestId", "req1" }, { "timestamp", "2026-12-18T00:00:00Z" }, { "mode", "TEST" }, { "authToken", "token1" } };
		for (String[] element : sent) {
			String expected = "<" + element[0] + " xmlns=\"http://v5.ws.vads.ixleria.com/Header/\">" + element[1] + "</" + element[0] + ">";
			assertTrue(reply, reply.contains(expected));
		}
	}

	@SuppressWarnings("unchecked")
	static List<String> setCookie(Dispatch<?> dispatch) {
		// This gives null when the reply carried no Set-Cookie header.
		return ((Map<String, List<String>>) dispatch.getResponseContext().get(MessageContext.HTTP_RESPONSE_HEADERS)).get("Set-Cookie");
	}

	@Test
	public void replyCookieGivesTheSessionIdWithoutRoute() throws Exception {
		Dispatch<Source> dispatch = dispatch(Source.class, Service.Mode.PAYLOAD);
		send(dispatch);
		String id = HeaderSoap.getJSESSIONID();
		// The stub sends JSESSIONID=<32 hex digits>.stub1, so a match here shows the part from the
		// dot on is cut off.
		assertTrue(id, id.matches("[0-9a-f]{32}"));
		assertEquals(List.of("JSESSIONID=" + id + ".stub1; Path=/vads-ws"), setCookie(dispatch));
	}

	@Test
	public void replyWithoutCookieKeepsTheSessionId() throws Exception {
		Dispatch<Source> dispatch = dispatch(Source.class, Service.Mode.PAYLOAD);
		// With session maintenance on, the cookie from the first reply goes back on the second
		// request, so the stub sets no new cookie.
		dispatch.getRequestContext().put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
		send(dispatch);
		String id = HeaderSoap.getJSESSIONID();
		send(dispatch);
		// Without a new cookie the id must stay what the first reply gave.
		assertNull(setCookie(dispatch));
		assertEquals(id, HeaderSoap.getJSESSIONID());
	}

	@Test
	public void messageWithHeaderGoesOutWithTheFiveValues() throws Exception {
		SOAPMessage message = MessageFactory.newInstance().createMessage();
		// A message made by the default factory already holds an empty header.
		assertNotNull(message.getSOAPHeader());
		// The empty prefix puts ping in the default namespace, as in the payload used by send().
		message.getSOAPBody().addChildElement("ping", "", "http://v5.ws.vads.ixleria.com/");
		SOAPMessage reply = dispatch(SOAPMessage.class, Service.Mode.MESSAGE).invoke(message);
		// Here the caller supplies the whole envelope, and the stub still counts exactly five
		// header elements in the Header namespace.
		assertEquals(5, reply.getSOAPBody().getElementsByTagNameNS("http://v5.ws.vads.ixleria.com/Header/", "*").getLength());
	}
}
