/*
 * Watches the monitor points of one object and emails its sysadmin users when point states change.
 * Each run gathers the recipients, collects the IPs of points in state 0, and compares current
 * states with the snapshot in MonitorPointsStatLog. It sends mail when anything changed while some
 * point is down, then overwrites the snapshot with the current states. The log table is created
 * when the SQL connection is made, and the semaphore is released when run ends.
 */
package com.zenrera.indorroute.l2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.logging.Level;

import javax.mail.MessagingException;

public class WatcherWorker extends AbstractObjectWorker {
    private final String createMonitorLogTable = "CREATE TABLE IF NOT EXISTS `MonitorPointsStatLog` (" +
            " `pointID` bigint(20) DEFAULT NULL," +
            "   `STATE` tinyint(1) NOT NULL," +
            "   `last_check` datetime DEFAULT NULL," +
            " UNIQUE KEY `pointID` (`pointID`)" +
            " ) ENGINE=InnoDB DEFAULT CHARSET=utf8";
    private static final String getEmails = "select email " +
            "from IndoorRouteBase.IR_Users u," +
            " IndoorRouteBase.IR_UsersObjects uo," +
            " IndoorRouteBase.ObjectsLocation o " +
            "where role='sysadmin' and u.id = uo.user_id " +
            "and uo.object_id = o.id and o.ObjectID=?";
    private static final String getPoints = "select ID as point_id, IP, last_update from MonitorPoints where state=0";
    /**
     * Copies each point's current state and last update into the log, replacing earlier rows by
     * pointID, so the next run compares against this snapshot.
     */
    private static final String updateLog = "insert into  MonitorPointsStatLog select id, state, last_update from MonitorPoints " +
            "on duplicate key update state=values(state), last_check=values(last_check)";
    /**
     * Returns a row for each point whose state differs from the saved snapshot; a single row is
     * enough to trigger the mail.
     */
    private static final String getChanges = "select IP from MonitorPoints p, MonitorPointsStatLog l where p.id = l.pointID and p.STATE != l.STATE";
    private static final String getEmailBody = "select VALUE from CONFIG where NAME='points_down_email_body'";
    private static final String getEmailTitle = "select VALUE from CONFIG where NAME='points_down_email_title'";
    private final int idxGetEmail = 0;
    private final int idxGetPoints = 1;
    private final int idxUpdateLog = 2;
    private final int idxGetChanges = 3;
    private final int idxEmailBody = 4;
    private final int idxEmailTitle = 5;

    private static String[] sqls = {getEmails, getPoints, updateLog, getChanges, getEmailBody, getEmailTitle};

    private final String defEmailBody = "<html>\n" +
            "  <head>\n" +
            "\n" +
            "    <meta http-equiv=\"content-actionType\" content=\"text/html; charset=utf-8\">\n" +
            "    <title>Monitor points state report</title>\n" +
            "  </head>\n" +
            "  <body bgcolor=\"#FFFFFF\" text=\"#000000\">\n" +
            "    <br>\n" +
            "    <b>%d</b> points of <b>" + objectID + "</b> are down<br>\n"+
            "    <br>\n" +
            "    Points addresses: %s " +
            "  </body>\n" +
            "</html>";
    private final String defEmailTitle = objectID + "'s monitor points state changed";

    public WatcherWorker(String objectID, Semaphore semaphore) {
        super(objectID, semaphore, sqls);
    }

    @Override
    protected void makeDbConnection() {
        super.makeDbConnection();
        try {
            // Runs only on an open statement; a failure is logged and the worker keeps its
            // connection.
            if (st != null && !st.isClosed()) {
                st.execute(createMonitorLogTable);
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    private LinkedHashSet<String> emails = new LinkedHashSet<>();

    private boolean updateEmails() throws SQLException {
        PreparedStatement preparedStatement = getStatement(idxGetEmail);
        if (preparedStatement == null) {
            return false;
        }
        preparedStatement.setString(1, objectID);
        // Fills the emails field from the query's email column.
        getRowsFromStatement(preparedStatement, "email", emails);
        return true;
    }

    private String makeEmailMessage() {
        String body = defEmailBody;
        try {
            body = Objects.requireNonNullElse(getStringFromStatement(idxEmailBody, "VALUE"), defEmailBody);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // A configured body goes through String.format with the count and then the list, so its
        // specifiers must take an integer and then a string; e.g. points p1 and p2 give 2 and
        // '[p1, p2]'.
        return String.format(body, points.size(), Arrays.toString(points.toArray()));
    }

    private String getTitle() {
        String title = defEmailTitle;
        try {
            // A missing CONFIG row and a failed query both fall back to the default title.
            title = Objects.requireNonNullElse(getStringFromStatement(idxEmailTitle, "VALUE"), defEmailTitle);
        } catch (SQLException e) {
            e.printStackTrace();
        }
            return title;
    }

    private LinkedHashSet<String> points = new LinkedHashSet<>();

    @Override
    public void run() {
        try {
            updateEmails();
            // With no recipients the function returns early and the log is not updated, so changes
            // stay pending. With no points down no mail is sent, but the log still records the states.
            if (emails.isEmpty()) {
                return;
            }

            getRowsFromStatement(idxGetPoints, "IP", points);

            PreparedStatement preparedStatement = getStatement(idxGetChanges);
            // Mail goes out only when some point is down and some state changed; a change with no
            // points down sends nothing.
            if (preparedStatement != null && !points.isEmpty()) {
                ResultSet rs = preparedStatement.executeQuery();
                if (rs.next()) { //check that some items in changes
                    for (String email : emails) {
                        try {
                            // Title and body are fetched again for each recipient; a send failure
                            // is logged and the loop moves on to the next address.
                            GoogleMail.Send(email, getTitle(), makeEmailMessage());
                        } catch (MessagingException e) {
                            logger.log(Level.SEVERE, e.getMessage(), e);
                        }
                    }
                }
                rs.close();
            }

            // The snapshot is overwritten after mailing, so from the next run on, changes are
            // measured against the states seen now.
            preparedStatement = getStatement(idxUpdateLog);
            if (preparedStatement == null) {
                return;
            }
            preparedStatement.execute();

        } catch (SQLException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            semaphore.release();
        }
    }
}
