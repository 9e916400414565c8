/*
 * Builds the service from the WSDL URL given first, then sends one ping body through a Dispatch on
 * the PaymentAPIImplPort port with the remaining five arguments carried by the handler. The output
 * is the port's address, the reply XML and the session id.
 */
import java.io.StringReader;
import java.net.URL;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;

import com.ixleria.vads.ws.v5.V5;

import br.com.lanbemex.paizen.util.HeaderSoap;

/**
 * Sends one request to the service with the credential header and prints the reply and the session id.
 * Arguments: WSDL URL, shopId, requestId, timestamp, mode, authToken.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		V5 service = new V5(new URL(args[0]));
		// This proxy is made before the resolver is set, so it has no handler; it is used only to
		// show the address taken from the WSDL.
		BindingProvider port = (BindingProvider) service.getPaymentAPIImplPort();
		System.out.println("Port address: " + port.getRequestContext().get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY));
		HeaderSoap header = new HeaderSoap(args[1], args[2], args[3], args[4], args[5]);
		// The resolver must be set before createDispatch, because JAX-WS asks it for a handler
		// chain only when a proxy or Dispatch is created.
		service.setHandlerResolver(portInfo -> List.of(header));
		Dispatch<Source> dispatch = service.createDispatch(new QName("http://v5.ws.vads.ixleria.com/", "PaymentAPIImplPort"),
				Source.class, Service.Mode.PAYLOAD);
		// In PAYLOAD mode the source is only the body content, and the envelope and header are
		// built around it.
		Source reply = dispatch.invoke(new StreamSource(new StringReader("<ping xmlns=\"http://v5.ws.vads.ixleria.com/\"/>")));
		TransformerFactory.newInstance().newTransformer().transform(reply, new StreamResult(System.out));
		System.out.println();
		// The id is read after invoke, since the tests expect it to come from the reply's cookie.
		System.out.println("JSESSIONID: " + HeaderSoap.getJSESSIONID());
	}
}
