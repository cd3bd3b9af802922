/*
 * Creates one process-wide MongoClient from the mongo_* settings on first use and offers find,
 * insert, update and delete helpers on named collections of the configured database; each helper
 * looks its collection up by name on every call.
 */
package cn.com.talrolor.push.util;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.util.List;

/**
 * MongoDB access from the mongo_* settings, one client for the process.
 */
public class MongoDBManager {

	private static MongoDBManager instance;

	private final DB db;

	private MongoDBManager() {
		MongoClient client = new MongoClient(SystemMessage.getString("mongo_host", "127.0.0.1"),
				SystemMessage.getInteger("mongo_port", 27017));
		db = client.getDB(SystemMessage.getString("mongo_db"));
	}

	/**
	 * synchronized so concurrent first calls create only one client.
	 */
	public static synchronized MongoDBManager getInstance() {
		if (instance == null) {
			instance = new MongoDBManager();
		}
		return instance;
	}

	private DBCollection collection(String name) {
		return db.getCollection(name);
	}

	public List<DBObject> find(String collection, DBObject query) {
		// toArray loads every matching document into memory.
		return collection(collection).find(query).toArray();
	}

	public List<DBObject> find(String collection, DBObject query, int limit) {
		return collection(collection).find(query).limit(limit).toArray();
	}

	public List<DBObject> find(String collection, DBObject query, int limit, DBObject sort) {
		// The server sorts before applying the limit, so this returns the first limit documents in
		// sort order.
		return collection(collection).find(query).sort(sort).limit(limit).toArray();
	}

	public DBObject findOne(String collection, DBObject query) {
		return collection(collection).findOne(query);
	}

	public void insert(String collection, DBObject obj) {
		collection(collection).insert(obj);
	}

	public void insertBatch(String collection, List<DBObject> objs) {
		collection(collection).insert(objs);
	}

	/**
	 * Arguments are update then query, the reverse of DBCollection.update; only the first matching
	 * document changes, and nothing is inserted when none match.
	 */
	public void update(String collection, DBObject update, DBObject query) {
		collection(collection).update(query, update);
	}

	public void delete(String collection, DBObject query) {
		// Deletes every match; an empty query empties the collection.
		collection(collection).remove(query);
	}

	/**
	 * Removes the documents by their _id.
	 */
	public void deleteBatch(String collection, List<DBObject> objs) {
		// One remove per document rather than a single batch, matching on _id alone.
		for (DBObject obj : objs) {
			collection(collection).remove(new BasicDBObject("_id", obj.get("_id")));
		}
	}
}
