/*
 * Holds a cached parsed SQL, keyed by hash, with its comma-joined inline parameter text and the
 * character positions of its inline and bound parameters. getInlineParameter pairs the split
 * parameter values with the inline positions. adjustBoundParameter fills bound parameter positions
 * from their numeric keys. linkNext and hashNext are managed by CachedSQLHashQueue.
 */
package aries.runtime.tracer.sql;

import aries.base.config.Config;
import aries.base.log.Logger;
import aries.lang.profile.BoundParameter;
import aries.lang.profile.InlineParameter;

import java.util.List;

/**
 * Parsed SQL with its extracted inline parameters and parameter positions.
 */
public final class SQL {
	
	/**
	 * Key that CachedSQLHashQueue uses for bucket choice and lookup.
	 */
	public int hash;
	
	public int parsedSqlHash;
	
	public String parsedSql;
	
	private String parameter;
	
	private String originalParameter;

	/**
	 * Positions of the inline parameters in the parsed SQL.
	 */
	private List<Integer> parameterIndex;
	
	/**
	 * Positions of the bound parameters in the parsed SQL.
	 */
	private List<Integer> boundParameterIndex;
	
	/**
	 * Next entry in insertion order
	 */
	SQL linkNext;
	
	/**
	 * Next entry in the same hash bucket
	 */
	SQL hashNext;
	
	public SQL() {
	}
	
	public SQL(int hash, String parsedSql ) {
		this.hash = hash;
		this.parsedSql = parsedSql;
	}
	
	public SQL(int hash, String parsedSql, int parsedSqlHash, String parameter,String originalParameter , 
			List<Integer> parameterIndex, List<Integer> boundParameterIndex) {
		this.hash = hash;
		this.parsedSql = parsedSql;
		this.parsedSqlHash = parsedSqlHash;
		this.parameter = parameter;
		this.originalParameter = originalParameter;
		this.parameterIndex = parameterIndex;
		this.boundParameterIndex = boundParameterIndex;
	}
	
	public String getParameter() {
		return parameter;
	}
	
	List<Integer> getInlineParameterIndex(){
		return parameterIndex;
	}
	
	List<Integer> getBoundParameterIndex(){
		return boundParameterIndex;
	}

	/**
	 * Builds the InlineParameter array.
	 * 
	 * @return array of InlineParameter
	 */
	public InlineParameter[] getInlineParameter(){
		if( parameter == null || parameter.isEmpty() || parameterIndex == null || parameterIndex.isEmpty() ){
			return new InlineParameter[0];
		}
		
		try{
			// The split is limited to Config.max_size_to_parameter pieces. A count mismatch is
			// logged and yields an empty array only when that limit is 1000. Otherwise each piece
			// has every _j5_c_ turned back into a comma and gets the inline position at the same
			// index.
			String[] parameters = StringUtils.splitWorker(parameter, ",", Config.max_size_to_parameter, true);
			if( parameters.length != parameterIndex.size() && Config.max_size_to_parameter == 1000 ){
				traceLog(parameters.length, parameterIndex.size(), originalParameter, parameter, parsedSql);
				return new InlineParameter[0];
			}
			
			InlineParameter[] imrameters = new InlineParameter[parameters.length];
			int max = imrameters.length;
			for( int i = 0; i < max; i++ ){
				imrameters[i] = new InlineParameter(StringUtils.replace(parameters[i], "_j5_c_", ","), parameterIndex.get(i));
			}
			return imrameters;
		} catch (Exception e) {
				// Any exception here, such as fewer positions than pieces, is trace-logged and an
				// empty array is returned.
				Logger.trace("B018", e);
		}
		return new InlineParameter[0];
	}

	private void traceLog(int parametersLength, int inlineParameterIndexSize, String originalParameter, String parameter, String parsedSql) {
		if( Logger.isTrace() ) {
			Logger.trace("B018","parameters.size = " + parametersLength + ", inlineParameterIndex.size = " + inlineParameterIndexSize);
			Logger.trace("B018","original = " + originalParameter);
			Logger.trace("B018","parameter = " + parameter);
			Logger.trace("B018","Parsed SQL = " + parsedSql);
		}
	}
	
	/**
	 * Sets the character positions of the bound parameters from the collected parameter indexes.
	 * 
	 * @param parameters BoundParameter[]
	 */
	public void adjustBoundParameter(BoundParameter[] parameters) {
		// Rewrites the array in place. Nothing changes when either the positions or the parameters
		// are missing or empty.
		if( boundParameterIndex == null || boundParameterIndex.isEmpty() ){
			return;
		}
		
		if ((parameters == null)||(parameters.length == 0)) {
			return;
		}
		
		try{
			if (Config.enable_parse_sql_with_key) {
				adjustBoundParameter1(parameters);
			}else {
				adjustBoundParameter0(parameters);
			}
		}catch (NumberFormatException e){
			Logger.info("I001", e.getMessage());
		}
	}

	private void adjustBoundParameter0(BoundParameter[] parameters) {
		
		int size = boundParameterIndex.size();
		int max = parameters.length;
		for (int i = 0; i < max; i++) {
			parameters[i] = adjustNewBoundParameter(parameters[i], size);
		}
	}
	
	private void adjustBoundParameter1(BoundParameter[] parameters) {
		
		int size = boundParameterIndex.size();
		int max = parameters.length;
		for (int i = 0; i < max; i++) {
			BoundParameter old = parameters[i];
			// With key parsing on, a parameter that already has a start index of 0 or more is
			// copied unchanged. Only the others get positions from their keys.
			if(old.startCharIndexOrN1 > -1){
				parameters[i] = new BoundParameter(old.key, old.value, old.type, old.startCharIndexOrN1, old.endCharIndexOrN1);
			}else{
				parameters[i] = adjustNewBoundParameter(old, size);
			}
		}
	}
	
	private BoundParameter adjustNewBoundParameter(BoundParameter old, int size) {
		int indexOf = -1;
		if (old.key instanceof Integer) {
			indexOf = (Integer)old.key;
		}
		// Keys are 1-based: key 2 with positions [15, 30] gives start 30 and end 31. A non-Integer
		// key, a key below 1 or a key larger than the position count is logged, and the parameter
		// is returned unchanged.
		if (indexOf <= 0 || size < indexOf) {
			log(indexOf, size, old.key);
			return old;
		}
		
		int start = boundParameterIndex.get(indexOf-1);
		int end = start + 1;
		
		return new BoundParameter(old.key, old.value, old.type, start, end);
	}

	private void log(int indexOf, int size, Object key) {
		// Passes Config.logging_output_period along with the message. The parsed SQL is added only
		// at trace level.
		Logger.info("B018",
				String.format("Actual parameters and the number of " +
						"collected parameters do not match.(%d/%d/%s)", indexOf, size, key),
				Config.logging_output_period);
		
		if( Logger.isTrace() ) {
			Logger.trace("B018","Parsed SQL = " + parsedSql);
		}
	}
}
