package com.selneren.cache.oscache.cluster.dao.impl;

import com.selneren.cache.oscache.cluster.dao.TimestampCacheDAO;
import com.selneren.cache.oscache.cluster.om.TimestampCache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;

/**
 * Spring JDBC implementation. The template is only built in setDataSource, so the data source must
 * be injected before load or saveOrUpdate is called.
 */
public class TimestampCacheDAOJaldaVex implements TimestampCacheDAO {

	// Query to load the TimestampCache base data. For the moment, we
	// load the TimestampCache bare object.
	private static final String BASE_QUERY = "select distinct T1.ID_CACHE, T1.TYPE, T1.DATE from CACHE T1 ";

	/**
	 * Query used to retrieve a single TimestampCache entry.
	 * Parameter is the cache type / key (for instance "all", "todo" etc).
	 */
	private static final String LOAD_QUERY = BASE_QUERY + "where T1.TYPE=:type";

	/**
	 * Query used to insert a new TimestampCache entry in database.
	 * Parameters are the cache type / key and the timestamp to be inserted.
	 */
	private static final String INSERT_QUERY = "insert into CACHE (TYPE , DATE) values (:type, :date)";

	/**
	 * Query used to update a TimestampCache entry in database.
	 * Parameters are the cache type / key, the timestamp and the id to be updated.
	 */
	private static final String UPDATE_QUERY = "update CACHE set TYPE = :type, DATE = :date where ID_CACHE = :id";

	// The SimpleJdbcTemplate query template to access the CACHE table.
	private SimpleJdbcTemplate template;

	// The row mapper to load the TimestampCache from the rowSet.
	private ParameterizedRowMapper<TimestampCache> mapper = new ParameterizedRowMapper<TimestampCache>() {
		/**
		 * Maps one row (from the ResultSet) to the corresponding TimestampCache Object.
		 * See the details of the field indexes in the classic query.
		 * @throws SQLException
		 */
		public TimestampCache mapRow(ResultSet rs, int row) throws SQLException {
			TimestampCache cache = new TimestampCache();
			// Columns are read by position, so the select list of BASE_QUERY must keep the order
			// ID_CACHE, TYPE, DATE. A SQL NULL in an id or date column is read as 0.
			cache.setId(new Long(rs.getLong(1)));
			cache.setKey(rs.getString(2));
			cache.setTimestamp(new Long(rs.getLong(3)));
			return cache;
		}
	};

	/**
	 * Standard injected dataSource.
	 * Used to instantiate a SimpleJdbcTemplate.
	 * @param dataSource
	 */
	public void setDataSource(DataSource dataSource) {
		this.template = new SimpleJdbcTemplate(dataSource);
	}

	/**
	 * Loads a timestamp cache entry from database with the specified cache type / key.
	 * Null is returned if no entry can be found in database.
	 * @param key the cache type / key (for instance "all", "todo" etc).
	 * @return the loaded entry, or null if none is found.
	 */
	public TimestampCache load(final String key) {
		TimestampCache cache = null;
		try {
			// queryForObject throws IncorrectResultSizeDataAccessException for zero rows and also
			// for more than one row, so in both cases load returns null.
			cache = template.queryForObject(LOAD_QUERY, mapper, new MapSqlParameterSource("type",
					key));
		} catch (IncorrectResultSizeDataAccessException x) {
			// No entry corresponding to the key found in DB: return null.
			cache = null;
		}
		return cache;
	}

	/**
	 * Save or update a timestamp cache  entry to database (with an
	 * update request, or an insert request when the update does not
	 * affect exactly one record ; on a new insert, the key is retrieved and set in the
	 * returned object).
	 * @param cache the TimestampCache entry to be saved in the database.
	 * @return the saved TimestampCache entry (with the key for a new insert set).
	 */
	public TimestampCache saveOrUpdate(TimestampCache cache) {
		// call the update function which returns an int (0 is no record, 1 is one
		// updated record.).
		int rowsAffected = update(cache);

		// Any count other than one leads to an insert. This includes zero, as for an entry never
		// saved, whose id matches no row.
		if (rowsAffected != 1) {
			// The update called didn't succeed (for the moment, any value different
			// than one is a failure). Maybe there was no record in DB). If it's the
			// case, we will then try to add the record to DB (with an insert SQL).
			Long id = add(cache);
			// -1 is the failure marker returned by add. When the insert fails too, the entry is
			// left with id 0.
			if (!id.equals(new Long(-1))) {
				cache.setId(id);
			} else {
				// OK, neither update neither insert worked: forgive it but don't
				// forget to set the id to 0.
				cache.setId(0L);
			}
		}
		// The object passed in is returned; only its id may have changed.
		return cache;
	}

	/**
	 * Adds a TimestampCache entry to database with an insert request.
	 * @param cache the cache entry to be saved.
	 * @return the id of the record set in DB on success and -1 on failure.
	 */
	private Long add(TimestampCache cache) {
		MapSqlParameterSource source = new MapSqlParameterSource();
		source.addValue("type", cache.getKey(), Types.VARCHAR);
		source.addValue("date", cache.getTimestamp(), Types.BIGINT);

		// Collects the key the database generates for the new row. getKey expects exactly one
		// generated key.
		GeneratedKeyHolder holder = new GeneratedKeyHolder();
		int rowsAffected = template.getNamedParameterJdbcOperations().update(INSERT_QUERY, source,
				holder);
		if (rowsAffected == 1) {
			// On one inserted row this is the new ID_CACHE, returned as a Long.
			return holder.getKey().longValue();
		} else {
			// For the moment, what else to do on failure ? Just to displays a
			// message ?
			return -1L;
		}
	}

	/**
	 * Updates a TimestampCache entry in database with an update request.
	 * @param cache the cache entry to be saved.
	 * @return the number of records affected by the request (one on success, zero on failure).
	 */
	private int update(TimestampCache cache) {
		MapSqlParameterSource source = new MapSqlParameterSource();
		source.addValue("type", cache.getKey(), Types.VARCHAR);
		source.addValue("date", cache.getTimestamp(), Types.BIGINT);
		// A null id never equals any ID_CACHE in SQL, so an unsaved entry updates nothing and this
		// returns 0.
		source.addValue("id", cache.getId(), Types.BIGINT);

		int rowsAffected = template.update(UPDATE_QUERY, source);

		return rowsAffected;
	}

}
