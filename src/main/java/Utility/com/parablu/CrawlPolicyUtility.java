/*
 * Renames the collections that hold backup batches so their names carry the same type prefix as
 * their office backup policy. main reads every policy from OFFICE_BACKUP_POLICY in parablu001 and
 * reduces each name to an uppercase base without an ODB_, EX_ or SP_ prefix. Two maps, keyed by
 * BACKUP_BATCH_ plus that base, record the policy type and the prefixed target collection name. It
 * then lists the collections of parablumsg and renames each BACKUP_BATCH_ collection whose name is
 * a key to its mapped target.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoNamespace;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class CrawlPolicyUtility {

	private static void updateUser(Document user, String policyType, String newPolicyName, MongoDatabase db) {
		String userName = user.getString("userName");
		BasicDBObject updateQuery = new BasicDBObject();
		BasicDBObject updateFields = new BasicDBObject();
		if ("ODB".equalsIgnoreCase(policyType)) {
			updateFields.append("oneDrivePolicyName", newPolicyName);
		} else if ("EXCHANGE".equalsIgnoreCase(policyType)) {
			updateFields.append("exchangePolicyName", newPolicyName);
		} else if ("SHAREPOINT".equalsIgnoreCase(policyType)) {
			updateFields.append("spPolicyName", newPolicyName);
		}
		System.out.println(new StringBuilder(".....userName-mail....").append(userName).append("...poltype...")
				.append(policyType).toString());
		updateQuery.append("$set", updateFields);
		MongoCollection userDBCollection = db.getCollection("USER");
		BasicDBObject userPolicyQuery = new BasicDBObject();
		userPolicyQuery.append("_id", user.get("_id"));
		UpdateResult updateResult = userDBCollection.updateOne(userPolicyQuery, updateQuery);
		System.out.println(new StringBuilder("....updateuser...").append(userName).append("...")
				.append(updateResult.getModifiedCount()).toString());
	}

	private static void updateOverview(Document user, String policyType, String newPolicyName, MongoDatabase db) {
	}

	/**
	 * args[0] must be the path of a properties file with mongoIP and mongoPort; the same host and
	 * port serve both databases.
	 */
	public static void main(String[] args) throws ConfigurationException {
		PropertiesConfiguration config = new PropertiesConfiguration(args[0]);

		String mongoIP = config.getProperty("mongoIP").toString();

		String mongoPort = config.getProperty("mongoPort").toString();

		if (StringUtils.isEmpty(mongoIP)) {
			System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		}

		System.out.println(new StringBuilder("mongo IP:").append(mongoIP).toString());

		MongoClientURI uri = new MongoClientURI(
				new StringBuilder("mongodb://USERNAME:PASSWORD@").append(mongoIP).append(":").append(mongoPort).append("/parablu001").toString());
		MongoClient client = new MongoClient(uri);

		MongoDatabase db = client.getDatabase(uri.getDatabase());

		// A second client opens parablumsg, the database whose collections are renamed; parablu001
		// is only read.
		MongoClientURI msguri = new MongoClientURI(
				new StringBuilder("mongodb://USERNAME:PASSWORD@").append(mongoIP).append(":").append(mongoPort).append("/parablumsg").toString());
		MongoClient msgclient = new MongoClient(msguri);

		MongoDatabase msgdb = msgclient.getDatabase(msguri.getDatabase());
		System.out.println("connectivity success.... ");
		MongoCollection officeDBCollection = db.getCollection("OFFICE_BACKUP_POLICY");
		FindIterable<Document> officePolicyList = officeDBCollection.find();
		Map<String, String> policyMap = new HashMap<String, String>();
		Map<String, String> newpolicyMap = new HashMap<String, String>();
		// Trace: policy odb_Gold of type ODB becomes ODB_GOLD, then base GOLD, so key
		// BACKUP_BATCH_GOLD maps to type ODB and to target BACKUP_BATCH_ODB_GOLD. Because the
		// prefix is stripped first, the result is the same whether or not the policy was already
		// renamed.
		for (Document policy : officePolicyList) {

			String policyName = policy.getString("policyName");
			String policyType = policy.getString("policyType");
			String newPolicyName = policyName.toUpperCase();
			policyName = policyName.toUpperCase();
			System.out.println(new StringBuilder("...before policy...").append(policyName).toString());
			// The three checks run in sequence, so more than one leading prefix can go, as EX_SP_X
			// becomes X.
			if (policyName.startsWith("ODB_")) {
				policyName = policyName.replaceFirst("ODB_", "");
			}
			if (policyName.startsWith("EX_")) {
				policyName = policyName.replaceFirst("EX_", "");
			}
			if (policyName.startsWith("SP_")) {
				policyName = policyName.replaceFirst("SP_", "");
			}
			System.out.println(new StringBuilder("....addding to map....").append(policyName).toString());
			// Policies sharing a base overwrite each other's entries, and the one read later
			// decides both type and target.
			policyMap.put(new StringBuilder("BACKUP_BATCH_").append(policyName.toUpperCase()).toString(), policyType);
			// ODB and ONEDRIVE both get ODB_; any other type keeps the uppercased original name,
			// taken before stripping.
			if ("ODB".equalsIgnoreCase(policyType) || "ONEDRIVE".equalsIgnoreCase(policyType))
				newPolicyName = new StringBuilder("ODB_").append(policyName).toString();
			else if ("EXCHANGE".equalsIgnoreCase(policyType))
				newPolicyName = new StringBuilder("EX_").append(policyName).toString();
			else if ("SHAREPOINT".equalsIgnoreCase(policyType))
				newPolicyName = new StringBuilder("SP_").append(policyName).toString();
			newpolicyMap.put(new StringBuilder("BACKUP_BATCH_").append(policyName.toUpperCase()).toString(),
					new StringBuilder("BACKUP_BATCH_").append(newPolicyName.toUpperCase()).toString());
		}
		System.out.println(new StringBuilder(String.valueOf(policyMap.size()))
				.append("*****************************************************************************************************************************").toString());
		// Names are collected into a list before any rename, so renaming does not disturb the
		// iteration.
		List<String> collectionNames = msgdb.listCollectionNames().into(new ArrayList<String>());
		for (String collectionName : collectionNames) {
			// Keys are uppercase and containsKey compares exactly, so a name with lowercase
			// letters after the prefix is never renamed.
			if (!collectionName.startsWith("BACKUP_BATCH_"))
				continue;
			System.out.println(new StringBuilder("....vla....").append(collectionName).toString());
			if (policyMap.containsKey(collectionName)) {
				String newCollectionName = newpolicyMap.get(collectionName);
				// renameCollection takes a full namespace, so parablumsg is prepended to keep the
				// collection in the same database.
				String newNamespace = new StringBuilder("parablumsg.").append(newCollectionName).toString();
				System.out.println(new StringBuilder(String.valueOf(newCollectionName))
						.append("...This collection exists.....").append(collectionName).toString());
				try {
					MongoNamespace mongoNamespace = new MongoNamespace(newNamespace);
					msgdb.getCollection(collectionName).renameCollection(mongoNamespace);
					System.out.println(new StringBuilder(String.valueOf(collectionName)).append("..collection convertedto..")
							.append(newCollectionName).toString());
				} catch (MongoCommandException exception) {
					// a failed rename, an existing target included, leaves the collection under its old name
					exception.printStackTrace();
				}

			}
		}
		// Logs every key of policyMap, each batch collection name the run looked for.
		for (String batchName : policyMap.keySet()) {
			System.out.println(new StringBuilder("...polmap....").append(batchName).toString());
		}

		System.out.println("Well its Done ");
	}

}
