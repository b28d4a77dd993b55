/*
 * Lets a request through only when its HTTP Basic credentials equal the user and password read
 * from the filter's init parameters, and otherwise answers 401 with a Basic challenge.
 */
package org.garbenex.sqlfair;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aldan3.util.inet.Base64Codecs;

/**
 * Implements basic auth.
 * 
 * 
 */
@SuppressWarnings("javadoc")
public class BasicAuthFilter implements Filter {
	private String user;
	private String password;
	
	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException,
			ServletException {
		String authString = ((HttpServletRequest) req).getHeader("Authorization");
		if(authString!=null){
			// Drops the scheme word before the first space; if there is no space, indexOf gives -1
			// and the whole value is decoded.
			authString=authString.substring(authString.indexOf(' ')+1);
			authString=Base64Codecs.base64Decode(authString,"UTF-8");
			
	        // Splits at the first colon, so a password may itself contain colons, e.g. "bob:a:b"
	        // gives user "bob" and password "a:b".
	        int separator=authString.indexOf(':');
	        String userName=authString.substring(0, separator);
	        String password=authString.substring(separator+1);
	
	        if(userName.equals(user) && this.password.equals(password)){
				chain.doFilter(req, resp);
	        	return;
	        }
		}
		// Covers both a missing header and a credential mismatch.
		HttpServletResponse aResp = (HttpServletResponse) resp;
		aResp.setHeader("WWW-Authenticate", "basic realm=\"SQLFair BASIC\"");
		aResp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	}

	@Override
	public void init(FilterConfig cfg) throws ServletException {
		user=cfg.getInitParameter("USER");
		password=cfg.getInitParameter("PASSWORD");
	}

}
