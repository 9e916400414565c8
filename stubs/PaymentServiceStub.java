/*
 * Stand-in for the payment service, which can't be reached here: serves the service's WSDL and answers each
 * request with the SOAP header elements it received, or with a SOAP Fault when the header has no shopId.
 * Start it with: java stubs/PaymentServiceStub.java PORT
 */
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PaymentServiceStub {

	static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String WSDL = "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
			+ " xmlns:tns=\"http://v5.ws.vads.ixleria.com/\" targetNamespace=\"http://v5.ws.vads.ixleria.com/\" name=\"v5\">"
			+ "<portType name=\"PaymentAPI\"/>"
			+ "<binding name=\"PaymentAPIImplPortBinding\" type=\"tns:PaymentAPI\">"
			+ "<soap:binding transport=\"http://schemas.xmlsoap.org/soap/http\" style=\"document\"/></binding>"
			+ "<service name=\"v5\"><port name=\"PaymentAPIImplPort\" binding=\"tns:PaymentAPIImplPortBinding\">"
			+ "<soap:address location=\"%s\"/></port></service></definitions>";
	static final String FAULT = "<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body><soap:Fault><faultcode>soap:Client</faultcode>"
			+ "<faultstring>No shopId in the SOAP header</faultstring></soap:Fault></soap:Body></soap:Envelope>";

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Stand-in WSDL: http://localhost:" + server.getAddress().getPort() + "/vads-ws/v5?wsdl");
	}

	public static HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/vads-ws/v5", exchange -> {
			try (exchange) {
				answer(exchange);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		server.start();
		return server;
	}

	static void answer(HttpExchange exchange) throws Exception {
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		if ("GET".equals(exchange.getRequestMethod())) {
			String address = "http://localhost:" + exchange.getLocalAddress().getPort() + "/vads-ws/v5";
			send(exchange, 200, String.format(WSDL, address));
			return;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
		Element header = (Element) request.getElementsByTagNameNS(SOAP, "Header").item(0);
		if (header == null || header.getElementsByTagNameNS("*", "shopId").getLength() == 0) {
			send(exchange, 500, FAULT);
			return;
		}
		// The reply's body holds the header elements the request carried, names and values as received.
		Element reply = request.createElementNS("http://v5.ws.vads.ixleria.com/", "reply");
		while (header.hasChildNodes()) {
			reply.appendChild(header.getFirstChild());
		}
		Element body = (Element) request.getElementsByTagNameNS(SOAP, "Body").item(0);
		body.setTextContent("");
		body.appendChild(reply);
		header.getParentNode().removeChild(header);
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie == null || !cookie.contains("JSESSIONID=")) {
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID().toString().replace("-", "") + ".stub1; Path=/vads-ws");
		}
		exchange.sendResponseHeaders(200, 0);
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(request), new StreamResult(exchange.getResponseBody()));
	}

	static void send(HttpExchange exchange, int status, String text) throws Exception {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
