/*
 * Inserts one row into the transaction table from an ISO request and its response. Columns 1 to 9
 * are bound from request fields 2, 3, 4, 11, 12 with 13, 14, 18, 41 and 42. Columns 10 to 14 are
 * bound from response fields 37, 38, 39, 62 and 63. Both overloads bind these fourteen values in
 * the same order and differ only in where the JDBC connection comes from.
 */
package org.jpos.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.ApplicationProperties;

public class MySqlManager {
    /**
     * Uses a connection the caller supplies and never closes it, so the caller owns its lifecycle
     * and any transaction around the insert; only the statement is closed by the try block.
     */
    public static void insertTransaction(Connection connection, ISOMsg request, ISOMsg response){
        String insertQuery = "INSERT INTO transaction (pan, proc_code, amount, stan, date_time, settlement_date, mcc, terminal_id, merchant_id, reference_id, auth_code, response_code, upi_url, upi_info)"+
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // Placeholder indexes must match the column list position by position, so adding or moving
        // a column means renumbering every later setString here and in the other overload.
        try (PreparedStatement preparedStatement = connection.prepareStatement(insertQuery)) {

            preparedStatement.setString(1, request.getString(2));
            preparedStatement.setString(2, request.getString(3));
            preparedStatement.setString(3, request.getString(4));
            preparedStatement.setString(4, request.getString(11));
            // date_time is field 12 joined to field 13; an absent field adds nothing.
            preparedStatement.setString(5, StringUtils.defaultString(request.getString(12)) + StringUtils.defaultString(request.getString(13)));
            preparedStatement.setString(6, request.getString(14));
            preparedStatement.setString(7, request.getString(18));

            preparedStatement.setString(8, request.getString(41));
            preparedStatement.setString(9, request.getString(42));
            preparedStatement.setString(10, response.getString(37));
            preparedStatement.setString(11, response.getString(38));
            preparedStatement.setString(12, response.getString(39));
            preparedStatement.setString(13, response.getString(62));

            preparedStatement.setString(14, response.getString(63));
            preparedStatement.executeUpdate();


        } catch (SQLException e) {
            // Wrapping the SQLException keeps the signature free of checked exceptions, so a
            // failed insert reaches callers as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }
    /**
     * Self-contained variant for callers without a connection; every row costs a full connect and
     * disconnect.
     */
    public static void insertTransaction(ISOMsg request, ISOMsg response){
        String insertQuery = "INSERT INTO transaction (pan, proc_code, amount, stan, date_time, settlement_date, mcc, terminal_id, merchant_id, reference_id, auth_code, response_code, upi_url, upi_info)"+
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        PreparedStatement preparedStatement = null;
        // Opens a new connection on every call, with the database login of the JPA settings
        // (cfg/application.properties), and closes it when the block exits.
        Map<String, Object> db = new ApplicationProperties().getPersistenceProperties();
        // The casts require String values under the three persistence keys; any other type throws
        // ClassCastException before a connection is attempted.
        try (Connection connection = DriverManager.getConnection((String) db.get("javax.persistence.jdbc.url"),
                (String) db.get("javax.persistence.jdbc.user"), (String) db.get("javax.persistence.jdbc.password"))) {

            preparedStatement = connection.prepareStatement(insertQuery);

            preparedStatement.setString(1, request.getString(2));
            preparedStatement.setString(2, request.getString(3));
            preparedStatement.setString(3, request.getString(4));
            preparedStatement.setString(4, request.getString(11));
            // For example, field 12 "101530" and field 13 "0615" give "1015300615". If field 13 is
            // absent, the value is just "101530". If both are absent, it is an empty string.
            preparedStatement.setString(5, StringUtils.defaultString(request.getString(12)) + StringUtils.defaultString(request.getString(13)));
            preparedStatement.setString(6, request.getString(14));
            preparedStatement.setString(7, request.getString(18));

            preparedStatement.setString(8, request.getString(41));
            preparedStatement.setString(9, request.getString(42));
            preparedStatement.setString(10, response.getString(37));
            preparedStatement.setString(11, response.getString(38));
            preparedStatement.setString(12, response.getString(39));
            preparedStatement.setString(13, response.getString(62));

            preparedStatement.setString(14, response.getString(63));
            preparedStatement.executeUpdate();


        } catch (SQLException e) {
            // Try-with-resources has already closed the connection by the time this runs, so the
            // rethrow leaves no connection open.
            throw new RuntimeException(e);
        }
    }
}
