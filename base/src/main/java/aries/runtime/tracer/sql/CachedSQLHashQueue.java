/*
 * Caches SQL entries by an int hash in a chained table of capacity*2+7 buckets, and links them
 * through linkNext from tail (oldest) to head (newest). intern first evicts from the tail until
 * count is below capacity. It then returns an existing entry with the same hash, or inserts a new
 * one at head. Parsed SQL text is interned in a shared string table keyed by parsedSqlHash and
 * removed from it on eviction.
 */
package aries.runtime.tracer.sql;

import aries.base.config.Config;

import java.util.List;

/**
 * Hash table of SQL entries with a bounded capacity; when full, the oldest entry is evicted first.
 */
final class CachedSQLHashQueue {

	private final SQL table[];

	private int count;

	private final int capacity;

	private final StringWeekHashtable sqls;
	
	private SQL tail = null;
	
	private SQL head = null;
	
	CachedSQLHashQueue(int capacity) {
		sqls   = new StringWeekHashtable(Config.parsed_sql_cache_count * 2 + 7, 1.0f );
		if (capacity < 1) {
			throw new IllegalArgumentException("Illegal Capacity: " + capacity);
		}
		this.capacity = capacity;
		this.table = new SQL[capacity * 2 + 7];
	}

	int getSize() {
		return this.count;
	}
	int getSqlSize() {
		return this.sqls.size();
	}
	
	SQL get(int hash ){
		return findOrNull(hash, table);
	}

	synchronized SQL intern(int hash, int parsedSqlHash,  String parsedSql, String parameter, String originalParameter , 
			List<Integer> inlineParameterIndex, List<Integer> boundParameterIndex){
		SQL[] tab = table;
		
		// Eviction runs before the lookup, so a full cache drops its oldest entry even when the
		// hash is already present.
		while (count >= capacity && tail != null) {
			int index = (tail.hash & 0x7FFFFFFF) % tab.length;
			SQL e = tab[index];
			SQL prev = null;
			while ( e != null ) {
				if ( e == tail ) {
					if (prev != null) {
						prev.hashNext = e.hashNext;
					} else {
						tab[index] = e.hashNext;
					}
					--count;
					if(tail.linkNext == null) {
						tail = null;
						head = null;
					}else {
						tail = tail.linkNext;
					}
					sqls.remove(e.parsedSqlHash);
					e.linkNext = null;
					e.hashNext = null;
					break;
				}
				prev = e;
				e = e.hashNext;
			}
		}
		
		SQL e = findOrNull(hash, tab);
		// Only the hash is compared. On a hit, the passed SQL and parameters are ignored.
		if (e != null) {
			return e;
		}
		
		int index = getIndex(hash , tab.length);
		
		e = new SQL(hash, sqls.intern(parsedSqlHash, parsedSql), parsedSqlHash, parameter, originalParameter, inlineParameterIndex, boundParameterIndex);
		e.hashNext = tab[index];
		tab[index] = e;
		
		if ( head == null) {
			tail = e;
			head = e;
		}else {
			head.linkNext = e;
			head = e;
		}
		++count;
		
		return e;
	}

	int getIndex(int hash, int sqlLength) {
		// Clearing the sign bit keeps the index non-negative. For example, hash -1 with capacity
		// 10 (27 buckets) gives 2147483647 % 27 = 10.
		return (hash & 0x7FFFFFFF) % sqlLength;
	}

	private SQL findOrNull(int hash, SQL[] tab) {
		try {
			int index = getIndex(hash , tab.length);
			for (SQL sql = tab[index]; sql != null; sql = sql.hashNext) {
				if (sql.hash == hash) {
					return sql;
				}
			}
		} catch (Throwable e) {
			return null;
		}
		return null;
	}

}
