/*
 * Runs BasicAuthFilter with dynamic proxies standing in for the servlet config, request, response
 * and chain. The init parameters are read from the project's web.xml, so the test uses the
 * credentials actually configured there. request() resets the shared fields and then records the
 * headers set, any error status, and whether the chain was reached.
 */
package org.garbenex.sqlfair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class BasicAuthFilterTest {
	private final Map<String, String> headers = new HashMap<>();
	private int status;
	private boolean passed;

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		// The proxy implements the one interface, and every method call on it goes to the handler.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}

	/** The filter's init parameter as web.xml gives it. */
	private static String param(String name) throws Exception {
		Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/webapp/WEB-INF/web.xml"));
		// The XPath picks the init-param value of the filter whose filter-class is
		// BasicAuthFilter. Per XPath string conversion, a missing param gives an empty string.
		return XPathFactory.newInstance().newXPath()
				.evaluate("//filter[filter-class='" + BasicAuthFilter.class.getName() + "']/init-param[param-name='"
						+ name + "']/param-value", webXml);
	}

	private void request(String credentials) throws Exception {
		// Both credential cases in one test share these fields, so they are cleared before each
		// run.
		headers.clear();
		status = 0;
		passed = false;
		BasicAuthFilter filter = new BasicAuthFilter();
		// Any FilterConfig call is answered by looking up its first argument as a param-name in
		// web.xml.
		filter.init(proxy(FilterConfig.class, (p, m, a) -> param((String) a[0])));
		// Null credentials mean no Authorization header is sent. Otherwise the header is "Basic "
		// plus the Base64 of "user:password" in UTF-8.
		String authorization = credentials == null ? null
				: "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
		// Every request method returns the same header value, whatever name is asked for.
		HttpServletRequest req = proxy(HttpServletRequest.class, (p, m, a) -> authorization);
		HttpServletResponse resp = proxy(HttpServletResponse.class, (p, m, a) -> {
			// Only setHeader and sendError are recorded, and every other response call returns
			// null.
			if (m.getName().equals("setHeader")) {
				headers.put((String) a[0], (String) a[1]);
			} else if (m.getName().equals("sendError")) {
				status = (Integer) a[0];
			}
			return null;
		});
		// The chain lambda only marks that the filter let the request through.
		filter.doFilter(req, resp, (rq, rs) -> passed = true);
	}

	@Test
	public void missingOrWrongCredentialsGet401() throws Exception {
		// The two cases are a missing header, and the configured user with a wrong password.
		for (String credentials : new String[] { null, param("USER") + ":wrong" }) {
			request(credentials);
			assertEquals(401, status);
			assertTrue(headers.get("WWW-Authenticate").startsWith("basic realm="));
			assertFalse(passed);
		}
	}

	@Test
	public void webXmlUserAndPasswordReachTheChain() throws Exception {
		request(param("USER") + ":" + param("PASSWORD"));
		assertTrue(passed);
		// A status of 0 means sendError was never called.
		assertEquals(0, status);
	}
}
