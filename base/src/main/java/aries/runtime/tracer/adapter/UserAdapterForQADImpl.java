/*
 * Finds the user id for a traced call, either from the call's return value or by scanning its
 * byte-array arguments for a line containing ".UsrLogin ". parse walks the comma-separated
 * parameter order and turns each entry into a zero-based argument index. The first argument that
 * is an array is flattened by extractArray into space-separated words and read by parseOrNull, and
 * that result is returned even when it is null. With no order, no array argument or any exception,
 * the result is cmInfo with the dummy text removed for the external-call naming type.
 */
package aries.runtime.tracer.adapter;

import aries.base.ParameterWrapper;
import aries.base.log.Logger;
import aries.control.bci.type.ExternalCallNamingParameter;
import aries.runtime.IAdapterUser;
import aries.util.Cast;
import aries.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class UserAdapterForQADImpl implements IAdapterUser {
	@Override
	public String setUserByParameter(String cmInfo, ParameterWrapper parameters) {
		return parse(cmInfo, parameters);
	}

	@Override
	public String setUserByReturn(String cmInfo, Object returnObj) {
		// A String return is used as is, any other non-null object through toString, and null
		// stays null.
		if(returnObj instanceof String) {
			return (String)returnObj;
		}else if(returnObj!=null){
			return returnObj.toString();
		}else {
			return null;
		}
	}

	protected String parse(String cmInfo, ParameterWrapper parameters) {
		if(parameters==null || parameters.getParameterOrder()==null) {
			return AdapterUtils.removeDummyText(cmInfo, ExternalCallNamingParameter.TYPE.getId());
		}
		try {
			String[] indexs = StringUtils.token(parameters.getParameterOrder(), ",");
			int count = indexs.length;
			for(int i=0; i<count; ++i) {
				// Entries are one-based, so "1" and "0" both map to argument 0, and "3" maps to
				// argument 2.
				int index = new Cast(indexs[i]).cint();
				if(index>0) {
					index--;
				}
				if(parameters.get(index)!=null) {
					Object param = parameters.get(index);
					if(param!=null && param.getClass().isArray()) {
						String str = extractArray(i+1, param);
						return parseOrNull(str);
					}
				}
			}
		}catch(Exception e) {
			Logger.info("I001", e);
		}

		return AdapterUtils.removeDummyText(cmInfo, ExternalCallNamingParameter.TYPE.getId());
	}

	// Collapses a byte array into words of allowed characters separated by single spaces
	private String extractArray(int k, Object param) {
		StringBuilder sb = new StringBuilder();
		if( param instanceof byte[]) {
			byte[] bytes = (byte[])param;
			boolean isBlank = true;
			// Decodes with the platform default charset, then keeps runs of allowed characters and
			// turns each run of other characters into one space. For example, "a\0\0b" becomes "a
			// b".
			String str = new String(bytes);
			int count = str.length();
			for(int i=0; i<count; ++i) {
				char ch = str.charAt(i);
				if( AdapterUtils.isLetterOrDigitOrExtra(ch)) {
					sb.append(ch);
					isBlank = false;
				}else if(!isBlank) {
					sb.append(" ");
					isBlank = true;
				}
			}
			sb.append("\n");
		}

		return sb.toString();
	}

	private String parseOrNull(String str) throws IOException{
		String id = null;
		BufferedReader reader = new BufferedReader(new StringReader(str));
		String line;
		// Every line is checked, so when several lines contain ".UsrLogin " the id comes from the
		// last of them.
		while( (line=reader.readLine()) != null) {
			if(line.contains(".UsrLogin ")) {
				id = findUserId(line);
			}
		}
		return id;
	}

	private String findUserId(String line) {
		String[] ids = line.split(" ");
		// The line needs at least four space-separated tokens. "x.UsrLogin a b c" yields "c",
		// while "x.UsrLogin a b" yields null.
		if(ids.length>3) {
			return ids[ids.length-1];
		}
		return null;
	}

}
