/*
 * Command-line entry point that parses options with commons-cli into static Config and DbConfig
 * fields, then takes one of three paths. With -r it runs a RecalculateFromMongoWorker
 * synchronously and exits. With -T it checks a fixed polygon against a point. Otherwise it starts
 * the background managers and blocks until each has finished, with INT, ABRT and TERM signals
 * asking all of them to stop. The -c and -o options are applied before the -r branch, so they
 * affect the recalculation as well.
 */
package com.zenrera.indorroute.l2;

import com.zenrera.indorroute.l2.Polygon.Polygon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.BasicConfigurator;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class Main {
	static final Logger logger = Logger.getLogger(Main.class.getName());

	/**
	 * Reads url, username and password from a properties file. The working database URL is the
	 * base URL with "IndoorRouteBase" appended. Returns false on a missing or unreadable file,
	 * leaving the DbConfig defaults in place; main ignores the result.
	 */
	public static boolean read_database_properties(String fileName) {
		Properties prop = new Properties();

		try {
			InputStream is = new FileInputStream(fileName);

			//load properties from file
			prop.load(is);

			//get the property values
			String url = prop.getProperty("url");
			String un = prop.getProperty("username");
			String pass = prop.getProperty("password");
			is.close();
			DbConfig.dbPassword = pass;
			DbConfig.dbUser = un;
			DbConfig.ObjectsLocationBaseUrl = url;
			DbConfig.ObjectsLocationUrl = url + "IndoorRouteBase";
			return true;

		} catch (FileNotFoundException ex) {
			logger.log(Level.SEVERE, "no db properties found use default");
		} catch (IOException ex) {
			logger.log(Level.SEVERE, "Read db properties failed", ex);
		}
		return false;
	}
	private static void printUsage() {
		logger.info("Usage: <java> -cp \"IndoorRouteServerL2.jar:JavaPNS_2.2.jar:log4j-1.2.15.jar:bcprov-jdk15-146.jar\" " +
				"com.zenrera.indorroute.l2.Main <sandbox|production> <path to keystore file (.p12)> <password for keystore> <android package name> [[db properties file] [mongoDb port]]");
	}

	public static void main(String[] args) {

		// The hour is only logged and does not affect any later branch.
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		logger.log(Level.SEVERE, "Current hour = " + hour);

		// Log4j is set up with a basic console appender at ERROR level; any failure is ignored so
		// startup continues.
		try {
			BasicConfigurator.configure();
			org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.ERROR);
		} catch (Exception e) {
		}


		Options options = new Options();
		String usageHeader = "<path to java7> -jar IndoorRouteServer.jar <server ip> <objectID> ";
		String typeOption = "t";
		String passwordOption = "p";
		String debugOption = "D";
		String configOption = "c";
		String apnsOption = "a";
		String portOption = "o";
		String recalcOption = "r";
		String testOption = "T";
		String nightOption = "n";
		options.addOption(typeOption, true, "<sandbox|production> type of keys used");
		options.addOption(apnsOption, true, "<path to apns key store file>");
		options.addOption(passwordOption, true, "<password> key store password");
		options.addOption(debugOption, false, "debug mode");
		options.addOption(testOption, false, "test mode");
		options.addOption(nightOption, false, "enable send pushes 24 hours at day");
		options.addOption(configOption, true, "<path to mysql connection config>");
		options.addOption(portOption, true, "<port number> specify mongoDb port. If port > 0 option turn on getting positions directly from mongoDB on 127.0.0.1:<specified port>");
		options.addOption(recalcOption, true, "<out_db_name:min_time:max_time:[mac]> recalculate stats from mongo from min_time to max_time");
		CommandLineParser parser = new GnuParser();
		HelpFormatter formatter = new HelpFormatter();
		CommandLine cmd;

		try {
			cmd = parser.parse(options, args);
		} catch (ParseException e) {
			System.err.println(e.getMessage());
			return;
		}

		if (cmd.hasOption(debugOption)) {
			org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.ALL);
			Config.isDebugOn = true;
		}

		Config.pushesCanSendAtNight = cmd.hasOption(nightOption);

		if (cmd.hasOption(configOption)) {
			read_database_properties(cmd.getOptionValue(configOption));
		}

		// A non-numeric value is logged and Config.mongoDbPort keeps its previous value.
		if (cmd.hasOption(portOption)) {
			try {
				Config.mongoDbPort = Integer.valueOf(cmd.getOptionValue(portOption));
			} catch (NumberFormatException e) {
				logger.log(Level.SEVERE, "Error: option(" + options.getOption(portOption).getDescription() + ") must be numeric");
			}
		}

		// Recalculation needs Mongo, so a port of 0 or less is replaced by 27017.
		if (cmd.hasOption(recalcOption)) {
			if (Config.mongoDbPort <= 0) {
				Config.mongoDbPort = 27017;
				logger.log(Level.SEVERE, "Using default mongo port " + Config.mongoDbPort);
			}
			// The value is split on commas. For example, "out,1000,2000,aa" gives database "out",
			// min_time 1000, max_time 2000 and mac "aa"; with only three parts, mac stays null.
			String[] data = cmd.getOptionValue(recalcOption).split(",");
			if (data.length < 3) {
				logger.log(Level.SEVERE, "Error: option(" + options.getOption(recalcOption).getDescription() + ") incorrect");
				return;
			}
			String mac = null;
			if (data.length > 3) {
				mac = data[3];
			}
			long min_time, max_time;
			try {
				min_time = Long.valueOf(data[1]);
				max_time = Long.valueOf(data[2]);
			} catch (NumberFormatException e) {
				logger.log(Level.SEVERE, "Error: option(" + options.getOption(recalcOption).getDescription() + ") incorrect");
				return;
			}
			RecalculateFromMongoWorker worker = new RecalculateFromMongoWorker(data[0], new Semaphore(), min_time, max_time, mac);
			// Runs on the main thread and returns afterwards, so none of the background managers
			// are started.
			worker.run();
			return;
		}

		// Any value other than sandbox or production, in any letter case, logs the option
		// description and exits. Without -t, Config.isProduction keeps its default.
		if (cmd.hasOption(typeOption)) {
			String t = cmd.getOptionValue(typeOption);
			if (t.equalsIgnoreCase("sandbox")) {
				Config.isProduction = false;
			} else if (t.equalsIgnoreCase("production")) {
				Config.isProduction = true;
			} else {
				logger.log(Level.SEVERE, options.getOption(typeOption).getDescription());
				return;
			}
		}

		if (cmd.hasOption(apnsOption)) {
			Config.iosAPNSKeyStoreFile = cmd.getOptionValue(apnsOption);
		}

		// The key store file must exist unless -T is given. The check runs after -a, so a missing
		// -a checks the default path in Config.
		File file = new File(Config.iosAPNSKeyStoreFile);
		if (!file.exists() && !cmd.hasOption(testOption)) {
			logger.info("File " + Config.iosAPNSKeyStoreFile + " not found");
			formatter.printHelp(usageHeader, options, true);
			return;
		}

		if (cmd.hasOption(passwordOption)) {
			Config.iosAPNSKeyStoreFilePassword = cmd.getOptionValue(passwordOption);
		}




		// Test mode builds a 16-vertex polygon whose last vertex repeats the first, then logs
		// whether the point (5046, 8975, 1) lies inside, both by Polygon.contains and by
		// Area.isInside, so the two can be compared.
		if (cmd.hasOption(testOption)) {
			Polygon.Builder builder = Polygon.Builder();
			builder.addVertex(new IRPoint(4744, 8588, 1));
			builder.addVertex(new IRPoint(4699, 8657, 1));
			builder.addVertex(new IRPoint(4436, 8663, 1));
			builder.addVertex(new IRPoint(4436, 8804, 1));
			builder.addVertex(new IRPoint(4409, 8823, 1));
			builder.addVertex(new IRPoint(4409, 9614, 1));
			builder.addVertex(new IRPoint(5427, 9609, 1));
			builder.addVertex(new IRPoint(5415, 9451, 1));
			builder.addVertex(new IRPoint(5419, 9298, 1));
			builder.addVertex(new IRPoint(5422, 8986, 1));
			builder.addVertex(new IRPoint(5419, 8747, 1));
			builder.addVertex(new IRPoint(5400, 8750, 1));
			builder.addVertex(new IRPoint(5395, 8662, 1));
			builder.addVertex(new IRPoint(5185, 8669, 1));
			builder.addVertex(new IRPoint(5078, 8588, 1));
			builder.addVertex(new IRPoint(4744, 8588, 1));
			Polygon polygon = builder.build();
			IRPoint pt = new IRPoint(5046.0f, 8975.0f, 1);
			boolean isIns = polygon.contains(pt);
			logger.info("Polygon Contains: " + isIns);

			Area area = new Area(630L, 1, polygon);
			logger.info("Area Contains: " + area.isInside(pt));

		} else {

			// ImportFromMongoManager is added only when a positive Mongo port was set.
			ArrayList<AbstractBackgroundWorker> listWorkers = new ArrayList<AbstractBackgroundWorker>();
			listWorkers.add(new PushesManager());
			listWorkers.add(new ObjectStatisticsManager());
			listWorkers.add(new WatchersManager());
			if (Config.mongoDbPort > 0) {
				listWorkers.add(new ImportFromMongoManager());
			}

			// The handler only calls stopWorker on each worker and does not exit; main returns
			// once the wait loop below finishes.
			SignalHandler signalHandler = new SignalHandler() {
				@Override
				public void handle(Signal signal) {

					logger.info("got signal " + signal.getName());
					for (AbstractBackgroundWorker w : listWorkers) {
						w.stopWorker();
					}

				}
			};
			Signal.handle(new Signal("INT"), signalHandler);
			Signal.handle(new Signal("ABRT"), signalHandler);
			Signal.handle(new Signal("TERM"), signalHandler);

			// All workers are started before any is waited on, so they run at the same time.
			for (AbstractBackgroundWorker w : listWorkers) {
				w.startWorker(true);
			}
			for (AbstractBackgroundWorker w : listWorkers) {
				if (!w.isWorkerFinished()) {
					w.waitWorker(0);
				}
			}
		}
    }
}
