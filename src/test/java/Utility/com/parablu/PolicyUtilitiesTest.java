package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import mongo.MongoStandIn;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each utility's main against the MongoDB stand-in, with the credentials that the utilities'
 * connection URI carries.
 */
class PolicyUtilitiesTest {

	private static MongoServer server;
	private static MongoClient client;
	private static String properties;

	@BeforeAll
	static void startServer(@TempDir Path dir) throws IOException {
		server = MongoStandIn.start(0, "USERNAME", "PASSWORD");
		int port = server.getLocalAddress().getPort();
		properties = write(dir, "mongoIP=127.0.0.1\nmongoPort=" + port + "\n");
		client = new MongoClient(new MongoClientURI("mongodb://USERNAME:PASSWORD@127.0.0.1:" + port + "/parablu001"));
	}

	@AfterAll
	static void stopServer() {
		client.close();
		server.shutdownNow();
	}

	@BeforeEach
	void emptyDatabases() {
		client.dropDatabase("parablu001");
		client.dropDatabase("parablumsg");
	}

	@Test
	void backupPolicyUtilityPrefixesPoliciesAndCarriesTheNewNames() throws Exception {
		MongoDatabase db = client.getDatabase("parablu001");
		db.getCollection("OFFICE_BACKUP_POLICY").insertMany(List.of(policy("Drive", "ONEDRIVE"), policy("Daily", "ODB"),
				policy("Mail", "EXCHANGE"), policy("Sites", "SHAREPOINT"), policy("ODB_Weekly", "ODB"),
				policy("STATISTIC_All", "ODB"), policy("STAGING_Mail", "EXCHANGE")));
		db.getCollection("REPORT_SCHEDULER").insertOne(new Document("schedulerName", "nightly")
				.append("productType", "ODB").append("policyNames", List.of("Unknown", "daily", "ODB_Weekly")));
		db.getCollection("USER").insertOne(new Document("userName", "ann").append("oneDrivePolicyName", "Daily")
				.append("exchangePolicyName", "Mail").append("spPolicyName", "Sites"));
		db.getCollection("DEVICE_BACKUP_OVERVIEW").insertMany(List.of(
				new Document("userName", "ann").append("deviceType", "ONEDRIVE"),
				new Document("userName", "ann").append("deviceType", "EXCHANGE")));

		BackupPolicyUtility.main(new String[] { properties });

		assertEquals(List.of(policy("Drive", "ONEDRIVE"), policy("ODB_Daily", "ODB"), policy("EX_Mail", "EXCHANGE"),
				policy("SP_Sites", "SHAREPOINT"), policy("ODB_Weekly", "ODB"), policy("STATISTIC_All", "ODB"),
				policy("STAGING_Mail", "EXCHANGE")),
				contents(db, "OFFICE_BACKUP_POLICY"));
		assertEquals(List.of(new Document("schedulerName", "nightly").append("productType", "ODB")
				.append("policyNames", List.of("Unknown", "ODB_Daily", "ODB_Weekly"))), contents(db, "REPORT_SCHEDULER"));
		assertEquals(List.of(new Document("userName", "ann").append("oneDrivePolicyName", "ODB_Daily")
				.append("exchangePolicyName", "EX_Mail").append("spPolicyName", "SP_Sites")), contents(db, "USER"));
		assertEquals(List.of(
				new Document("userName", "ann").append("deviceType", "ONEDRIVE").append("oneDrivePolicyName", "ODB_Daily"),
				new Document("userName", "ann").append("deviceType", "EXCHANGE").append("exchangePolicyName", "EX_Mail")),
				contents(db, "DEVICE_BACKUP_OVERVIEW"));

		List<List<Document>> afterFirstRun = everything(db);
		BackupPolicyUtility.main(new String[] { properties });
		assertEquals(afterFirstRun, everything(db));
	}

	@Test
	void crawlPolicyUtilityRenamesBatchCollectionsAfterThePolicyType() throws Exception {
		client.getDatabase("parablu001").getCollection("OFFICE_BACKUP_POLICY").insertMany(
				List.of(policy("Daily", "ODB"), policy("EX_Mail", "EXCHANGE"), policy("Sites", "SHAREPOINT")));
		MongoDatabase msgdb = client.getDatabase("parablumsg");
		for (String name : List.of("BACKUP_BATCH_DAILY", "BACKUP_BATCH_MAIL", "BACKUP_BATCH_SITES", "BACKUP_BATCH_Daily",
				"DAILY")) {
			msgdb.getCollection(name).insertOne(new Document("batch", name));
		}

		CrawlPolicyUtility.main(new String[] { properties });

		List<String> names = msgdb.listCollectionNames().into(new ArrayList<String>());
		names.sort(null);
		assertEquals(List.of("BACKUP_BATCH_Daily", "BACKUP_BATCH_EX_MAIL", "BACKUP_BATCH_ODB_DAILY", "BACKUP_BATCH_SP_SITES",
				"DAILY"), names);
		assertEquals("BACKUP_BATCH_DAILY", msgdb.getCollection("BACKUP_BATCH_ODB_DAILY").find().first().get("batch"));
	}

	@Test
	void eachUtilityStopsBeforeConnectingWhenMongoIPIsEmpty(@TempDir Path dir) throws IOException {
		String empty = write(dir, "mongoIP=\nmongoPort=27017\n");
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> BackupPolicyUtility.main(new String[] { empty }));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> CrawlPolicyUtility.main(new String[] { empty }));
	}

	private static String write(Path dir, String text) throws IOException {
		return Files.writeString(dir.resolve("config.properties"), text).toString();
	}

	private static Document policy(String policyName, String policyType) {
		return new Document("policyName", policyName).append("policyType", policyType);
	}

	/** The documents of a collection in stored order, without their _id. */
	private static List<Document> contents(MongoDatabase db, String collection) {
		return db.getCollection(collection).find().projection(new Document("_id", 0)).into(new ArrayList<Document>());
	}

	private static List<List<Document>> everything(MongoDatabase db) {
		List<List<Document>> all = new ArrayList<>();
		for (String collection : List.of("OFFICE_BACKUP_POLICY", "REPORT_SCHEDULER", "USER", "DEVICE_BACKUP_OVERVIEW")) {
			all.add(db.getCollection(collection).find().into(new ArrayList<Document>()));
		}
		return all;
	}
}
