/*
 * Renames each office backup policy in MongoDB by prefixing its name with ODB_, EX_ or SP_
 * according to its type, and carries the new name into the records that refer to it. main first
 * rewrites the policyNames lists of report schedulers while policies still hold their old names.
 * It then renames the policies themselves, finds for each one the users holding the old name, and
 * hands each user to updateUser and updateOverview. Names already starting with one of the three
 * prefixes, or with STATISTIC or STAGING, are left alone, so a second run changes nothing already
 * renamed.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class BackupPolicyUtility {

	/**
	 * Sets the policy field matching the type on the USER document with this user's _id: ODB
	 * writes oneDrivePolicyName, EXCHANGE writes exchangePolicyName and SHAREPOINT writes
	 * spPolicyName. main calls it only with one of these three types, uppercased, so the $set
	 * always holds exactly one field.
	 */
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

	/**
	 * Mirrors updateUser on DEVICE_BACKUP_OVERVIEW, where the record is found by userName together
	 * with a deviceType derived from the policy type. updateOne changes only the first document
	 * matching both conditions; if none matches, getModifiedCount reports 0.
	 */
	private static void updateOverview(Document user, String policyType, String newPolicyName, MongoDatabase db) {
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
		System.out.println(new StringBuilder(".....overview....").append(userName).append("...poltype...")
				.append(policyType).toString());
		updateQuery.append("$set", updateFields);
		MongoCollection deviceBkpOverviewCollection = db.getCollection("DEVICE_BACKUP_OVERVIEW");
		ArrayList<BasicDBObject> whereQuery = new ArrayList<>();
		whereQuery.add(new BasicDBObject("userName", userName));
		// ODB policies are stored against deviceType ONEDRIVE here, while EXCHANGE and SHAREPOINT
		// pass through uppercased, so a SharePoint policy matches deviceType SHAREPOINT.
		if ("ODB".equalsIgnoreCase(policyType)) {
			System.out.println("....onedriveupdate...");
			whereQuery.add(new BasicDBObject("deviceType", "ONEDRIVE"));
		} else {
			whereQuery.add(new BasicDBObject("deviceType", policyType.toUpperCase()));
		}
		BasicDBObject andQuery = new BasicDBObject();
		andQuery.put("$and", whereQuery);
		UpdateResult updateResult = deviceBkpOverviewCollection.updateOne(andQuery, updateQuery);
		System.out.println(new StringBuilder("....updatequertydeviceoverview....").append(updateResult.getModifiedCount())
				.toString());
		System.out.println(new StringBuilder(String.valueOf(policyType)).append("&&&&&&&&&&&&&&policy&&&&&&&&&&&")
				.append(newPolicyName).append("....").append(userName).toString());
	}

	/**
	 * args[0] must be the path of a properties file giving mongoIP and mongoPort; with no argument
	 * the run fails on this line.
	 */
	public static void main(String[] args) throws ConfigurationException {
		PropertiesConfiguration config = new PropertiesConfiguration(args[0]);

		String mongoIP = config.getProperty("mongoIP").toString();

		String mongoPort = config.getProperty("mongoPort").toString();

		// An empty host stops the run with an exception before any connection is attempted; only
		// mongoIP is tested.
		if (StringUtils.isEmpty(mongoIP)) {
			System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		}

		System.out.println(new StringBuilder("mongo IP:").append(mongoIP).toString());

		MongoClientURI uri = new MongoClientURI(
				new StringBuilder("mongodb://USERNAME:PASSWORD@").append(mongoIP).append(":").append(mongoPort).append("/parablu001").toString());
		MongoClient client = new MongoClient(uri);

		MongoDatabase db = client.getDatabase(uri.getDatabase());
		System.out.println("connectivity success.... ");
		MongoCollection officeDBCollection = db.getCollection("OFFICE_BACKUP_POLICY");
		MongoCollection userDBCollection = db.getCollection("USER");
		// officePolicyList is a lazy query: every for-each over it below runs the find again, so
		// each loop reads the collection as it is at that moment.
		FindIterable<Document> officePolicyList = officeDBCollection.find();
		MongoCollection reportSchedulerCollection = db.getCollection("REPORT_SCHEDULER");
		FindIterable<Document> scheduleList = reportSchedulerCollection.find();
		// Schedulers are rewritten before any policy is renamed because matching compares
		// scheduled names with unprefixed policy names; after the rename loop those names would
		// carry a prefix and be skipped by the filter.
		for (Document scheduler : scheduleList) {
			String schedulerName = scheduler.getString("schedulerName");
			String productType = scheduler.getString("productType");
			if (!StringUtils.isEmpty(productType)) {
				// A scheduler with any other productType is left untouched.
				if ("ODB".equalsIgnoreCase(productType) || "EXCHANGE".equalsIgnoreCase(productType)
						|| "SHAREPOINT".equalsIgnoreCase(productType) || "ONEDRIVE".equalsIgnoreCase(productType)) {
					List<String> policyNames = (List) scheduler.get("policyNames");
					List<String> newPolicyNames = new ArrayList<String>();
					if (policyNames != null) {
						for (String scheduledName : policyNames) {
							System.out.println(
									new StringBuilder(String.valueOf(schedulerName)).append("..schedule$$...")
											.append(scheduledName).toString());
							// Each scheduled name becomes the prefixed name of every same-type,
							// unprefixed policy whose name equals it ignoring case, so scheduled
							// name gold with an ODB policy Gold becomes ODB_Gold. Two policies
							// differing only in case would each add an entry. For productType
							// ONEDRIVE no branch adds a prefix, so a matching policy yields its
							// own name.
							boolean nameAdded = false;
							for (Document policy : officePolicyList) {
								String policyName = policy.getString("policyName");
								String policyType = policy.getString("policyType");

								if (!policyName.startsWith("STATISTIC") && !policyName.startsWith("STAGING")
										&& !policyName.startsWith("SP_") && !policyName.startsWith("ODB_")
										&& !policyName.startsWith("EX_") && policyType.equalsIgnoreCase(productType)) {
									if (policyName.equalsIgnoreCase(scheduledName)) {
										String newPolicyName = policyName;
										if ("ODB".equalsIgnoreCase(policyType)) {
											newPolicyName = new StringBuilder("ODB_").append(policyName).toString();
										} else if ("EXCHANGE".equalsIgnoreCase(policyType)) {
											newPolicyName = new StringBuilder("EX_").append(policyName).toString();
										} else if ("SHAREPOINT".equalsIgnoreCase(policyType)) {
											newPolicyName = new StringBuilder("SP_").append(policyName).toString();
										}
										System.out.println(
												new StringBuilder(String.valueOf(scheduledName)).append("...newpolicy to update...")
														.append(newPolicyName).toString());
										newPolicyNames.add(newPolicyName);
										nameAdded = true;
									}
								}
							}
							// names without a matching policy are kept unchanged
							if (!nameAdded)
								newPolicyNames.add(scheduledName);
						}
						for (String name : newPolicyNames) {
							System.out.println(new StringBuilder(".....newnames...").append(name).toString());
						}
					}
					// A scheduler with no policyNames list, or an empty one, gets no update;
					// otherwise the whole list is replaced, in the order of the original names.
					if (!CollectionUtils.isEmpty(newPolicyNames)) {
						BasicDBObject scheduleQuery = new BasicDBObject();
						scheduleQuery.append("_id", scheduler.get("_id"));
						BasicDBObject updateQuery = new BasicDBObject();
						BasicDBObject updateFields = new BasicDBObject();
						updateQuery.append("$set", updateFields);
						updateFields.append("policyNames", newPolicyNames);
						UpdateResult updateResult = reportSchedulerCollection.updateOne(scheduleQuery, updateQuery);
						System.out.println(new StringBuilder("....updateschedulerName...").append(schedulerName)
								.append("...").append(updateResult.getModifiedCount()).toString());
					}
				}
			}
		}
		// Second pass over a fresh query: each unprefixed policy of a known type is renamed, then
		// its users and their overview records are updated.
		for (Document policy : officePolicyList) {

			String policyName = policy.getString("policyName");
			String policyType = policy.getString("policyType");

			// startsWith is case-sensitive, so odb_Gold of type ODB does not count as prefixed and
			// becomes ODB_odb_Gold.
			if (!policyName.startsWith("STATISTIC") && !policyName.startsWith("STAGING")
					&& !policyName.startsWith("SP_") && !policyName.startsWith("ODB_")
					&& !policyName.startsWith("EX_")) {
				System.out.println(new StringBuilder(String.valueOf(policyType)).append(".....officepolicy....")
						.append(policyName).toString());
				if (!StringUtils.isEmpty(policyName)) {
					if (!StringUtils.isEmpty(policyType)) {
						String newPolicyName = policyName;
						BasicDBObject query = null;
						if ("ODB".equalsIgnoreCase(policyType)) {
							query = new BasicDBObject("oneDrivePolicyName", policyName);
							newPolicyName = new StringBuilder("ODB_").append(policyName).toString();
						} else if ("EXCHANGE".equalsIgnoreCase(policyType)) {
							query = new BasicDBObject("exchangePolicyName", policyName);
							newPolicyName = new StringBuilder("EX_").append(policyName).toString();
						} else if ("SHAREPOINT".equalsIgnoreCase(policyType)) {
							query = new BasicDBObject("spPolicyName", policyName);
							newPolicyName = new StringBuilder("SP_").append(policyName).toString();
						}
						// Another type has no user field to look up, and keeps its name.
						if (query == null)
							continue;
						System.out.println(new StringBuilder("&&&&&&&&&&&&&&&&&&&&&&&&&").append(policyName).toString());
						System.out.println(
								new StringBuilder(String.valueOf(newPolicyName)).append(".....before updating query.....")
										.append(policy.get("_id")).toString());
						BasicDBObject policyQuery = new BasicDBObject();
						policyQuery.append("_id", policy.get("_id"));
						BasicDBObject updateFields = new BasicDBObject();
						BasicDBObject updateQuery = new BasicDBObject();
						updateFields.append("policyName", newPolicyName);
						updateQuery.append("$set", updateFields);
						// Renaming the policy before querying users works because the user query
						// built above still uses the old name, which users keep until updateUser
						// runs.
						officeDBCollection.updateOne(policyQuery, updateQuery);
						FindIterable<Document> userList = userDBCollection.find(query);
						System.out.println(
								new StringBuilder("&&&&&&&&&&&FIRTS&&&&&&&&&&&&&&").append(policyName).toString());
						// Each user is updated in USER first and then in DEVICE_BACKUP_OVERVIEW,
						// both with the new name.
						for (Document user : userList) {
							updateUser(user, policyType.toUpperCase(), newPolicyName, db);
							updateOverview(user, policyType.toUpperCase(), newPolicyName, db);
						}
						System.out.println(new StringBuilder(String.valueOf(policyType))
								.append("&&&&&&&&&&&&&&endofpolicy&&&&&&&&&&&").append(newPolicyName).toString());
					}
				}
			}
		}

		System.out.println("Well its Done ");
	}

}
