package com.ixleria.vads.ws.v5;

import javax.jws.WebService;

/**
 * Port type of the service that {@link V5} hands out. No caller invokes an operation on it, so it declares none.
 */
@WebService(name = "PaymentAPI", targetNamespace = "http://v5.ws.vads.ixleria.com/")
public interface PaymentAPI {

}
