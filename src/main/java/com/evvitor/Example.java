/*
 * Interactive console client that builds connection settings from command-line arguments, connects
 * to a notification service, and then runs commands typed on standard input against it. main reads
 * an optional proxy and either basic or JWT credentials, connects, and registers handlers that
 * print incoming notifications, events and session changes. It then loops forever, passing each
 * command's argument text to a helper. Most helpers split that text on colons into positional
 * fields and split fields on commas into lists. State carried between commands is the id of the
 * last raised notification, held in main and passed in, and the last query page token, held in a
 * static field.
 */
package com.evvitor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Example application demonstrating the Cloud Notification API.
 * 
 * Usage: Example <serviceUrl> <platformId> <sourceId> <authenticationType> \
 *        [basic: <username> <password>] [jwt: <authenticationId> <token>] \
 *        --proxy <proxyHost>:<proxyPort>:<proxyUser>:<proxyPassword>
 */
public class Example {
    /**
     * Used only when the connection attempt fails; all other output goes straight to standard out
     * or standard error.
     */
    private static final Logger logger = LoggerFactory.getLogger(Example.class);

    // Text color constants
    public static final String RESET = "\u001B[0m";
    /**
     * Colored messages end with RESET so that later console output goes back to the default
     * colour.
     */
    public static final String RED = "\u001B[31m";
    public static final String GREEN = "\u001B[32m";
    public static final String YELLOW = "\u001B[33m";
    public static final String BLUE = "\u001B[34m";

    /**
     * Written by runQuery after each result that carries a next-page token, and read by a later
     * query whose page-start field is "next". It starts null, so "next" before any paged result is
     * reported and the query runs from the first page.
     */
    private static String lastNextPage = null;

    /**
     * Payload sent by both raiseNotification and setReminder: a custom-template notification with
     * a three-field form (dropdown, minimum-100 number, currency number) and two buttons, one of
     * which submits the form.
     */
    private static final String SAMPLE_JSON_STRING = "{\"template\": \"custom\",\"customData\": {\"contentId\": \"cloud-notification-test\"},\"toast\": \"transient\",\"title\": \"Java Notification \",\"date\": 1761760440000,\"appId\": \"top-level-java-test\",\"stream\": {\"id\": \"enter-your-unique-stream-id\",\"displayName\": \"Studio Stream\",\"appId\": \"stream-java-test\"},\"templateData\": {\"textData\": \"Place a quick market order at the prevailing market price for \"},\"templateOptions\": {\"body\": {\"fallbackText\": \"fallback text\",\"compositions\": [{\"minTemplateAPIVersion\": \"1\",\"layout\": {\"type\": \"container\",\"children\": [{\"optional\": true,\"type\": \"text\",\"dataKey\": \"textData\"}]}}]},\"indicator\": {\"color\": \"purple\"}},\"icon\": \"ui/oflogo.png\",\"indicator\": { \"text\": \"GALLERY\" },\"form\": [{\"key\": \"buy_option\",\"label\": \"Order Type\",\"type\": \"string\",\"widget\": {\"type\": \"Dropdown\",\"options\": [{\"label\": \"Option One\",\"value\": \"option_one\"},{\"label\": \"Option Two\",\"value\": \"option_two\"}]}},{\"key\": \"share_quantity\",\"label\": \"Share Quantity\",\"type\": \"number\",\"widget\": {\"type\": \"Number\",\"min\": 100}},{\"key\": \"share_price\",\"label\": \"Share Price\",\"type\": \"number\",\"widget\": {\"type\": \"Number\",\"currencyChar\": \"$\"}}],\"buttons\": [{\"title\": \"Submit\",\"iconUrl\": \"favicon.ico\",\"submit\": true,\"formOptions\": {\"submittingTitle\": \"Form Submitting\",\"successTitle\": \"Submitted\"}},{\"title\": \"Do Something\",\"type\": \"button\",\"cta\": true}]}";
    /**
     * Replacement payload used by the "u" command: same template and form with changed text, only
     * the submit button, and no date, appId, stream or customData entries.
     */
    private static final String SAMPLE_JSON_STRING2 = "{\"template\": \"custom\",\"toast\": \"transient\",\"title\": \"Java Notification \",\"templateData\": {\"textData\": \"Changed - Place a quick market order at the prevailing market price for \"},\"templateOptions\": {\"body\": {\"fallbackText\": \"fallback text\",\"compositions\": [{\"minTemplateAPIVersion\": \"1\",\"layout\": {\"type\": \"container\",\"children\": [{\"optional\": true,\"type\": \"text\",\"dataKey\": \"textData\"}]}}]},\"indicator\": {\"color\": \"purple\"}},\"icon\": \"ui/oflogo.png\",\"indicator\": { \"text\": \"GALLERY\" },\"form\": [{\"key\": \"buy_option\",\"label\": \"Order Type\",\"type\": \"string\",\"widget\": {\"type\": \"Dropdown\",\"options\": [{\"label\": \"Option One\",\"value\": \"option_one\"},{\"label\": \"Option Two\",\"value\": \"option_two\"}]}},{\"key\": \"share_quantity\",\"label\": \"Share Quantity\",\"type\": \"number\",\"widget\": {\"type\": \"Number\",\"min\": 100}},{\"key\": \"share_price\",\"label\": \"Share Price\",\"type\": \"number\",\"widget\": {\"type\": \"Number\",\"currencyChar\": \"$\"}}],\"buttons\": [{\"title\": \"Submit\",\"iconUrl\": \"favicon.ico\",\"submit\": true,\"formOptions\": {\"submittingTitle\": \"Form Submitting\",\"successTitle\": \"Submitted\"}}]}";

    /**
     * Main entry point for the Example application.
     * 
     * @param args Command line arguments
     */
    public static void main(String[] args) {
        // These keys are read by the slf4j simple binding, giving debug for com.evvitor loggers
        // and info for everything else.
        System.setProperty("org.slf4j.simpleLogger.log.com.evvitor", "debug");
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");

        System.out.println("Java Cloud Notification API Example with Settings");

        // Both authentication types read their two credentials from positions 4 and 5, so six
        // arguments is the minimum; the proxy is optional despite appearing in the usage text.
        if (args.length < 6) {
            System.out.println("Usage: <serviceUrl> <platformId> <sourceId> <authenticationType - basic|jwt> [basic: <username> <password>] [jwt: <authenticationId> <token>] --proxy <proxyHost>:<proxyPort>:<proxyUser>:<proxyPassword>");
            System.exit(1);
        }

        var serviceUrl = args[0];

        String proxy = null;
        // The loop does not stop at the first match, so if "--proxy" is given more than once the
        // last value wins.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--proxy")) {
                // A missing value is reported below as an invalid proxy format.
                proxy = i + 1 < args.length ? args[i + 1] : "";
            }
        }

        CloudNotificationSettings settings = null;
        if (proxy != null) {
            // proxy should be in format:  <proxyHost>:<proxyPort>:<proxyUser>:<proxyPassword>
            var proxyParts = proxy.split(":");
            // The value is split on every colon, so any count other than four fields, including a
            // password that contains a colon, ends the program.
            if (proxyParts.length != 4) {
                System.out.println("Invalid proxy format: " + proxy + " expected <proxyHost>:<proxyPort>:<proxyUser>:<proxyPassword>");
                System.exit(1);
            }

            var proxyHost = proxyParts[0];
            var proxyPort = proxyParts[1];
            var proxyUser = proxyParts[2];
            var proxyPassword = proxyParts[3];
            
            // The password is passed to the settings but left out of the confirmation message
            // printed next.
            settings = new CloudNotificationSettings(serviceUrl, proxyHost, proxyPort, proxyUser, proxyPassword);
            System.out.println("Proxy configured for HTTP transport Host: " + proxyHost + " Port: " + proxyPort + " Username: " + proxyUser);
        } else {
            settings = new CloudNotificationSettings(serviceUrl);
            System.out.println("No proxy configured");
        }

        // Positions 1 to 3 are fixed regardless of where the "--proxy" pair appears, so the proxy
        // pair must come after the six required arguments.
        var platformId = args[1];
        var sourceId = args[2];
        var authenticationType = args[3];

        ConnectParameters connectParams;

        // The match is case-sensitive, so for example "Basic" falls to the final branch and
        // throws.
        if (authenticationType.equals("basic")) {
            var username = args[4];
            var password = args[5];
            System.out.println("Connecting using Basic Authentication with " + username);
            connectParams = new ConnectParameters(platformId, sourceId,
                    new ConnectParameters.BasicAuthenticationParameters(username, password));
        } else if (authenticationType.equals("jwt")) {
            var authenticationId = args[4];
            var token = args[5];
            System.out.println("Connecting using JWT Authentication with " + authenticationId);
            // The token is wrapped in a supplier that returns the same fixed string every time it
            // is asked for.
            connectParams = new ConnectParameters(platformId, sourceId,
                    new ConnectParameters.JwtAuthenticationParameters(() -> token, authenticationId));
        } else {
            // Thrown out of main before any connection is attempted, ending the program with a
            // stack trace rather than the usage text.
            throw new IllegalArgumentException("Invalid authentication type: " + authenticationType);
        }

        CloudNotification api = new CloudNotificationAPI(settings);

        try {
            // Handlers are registered only after this call succeeds; a failure prints the cause
            // and exits with status 1.
            api.connect(connectParams);
        } catch (CloudNotificationAPIError ex) {
            System.out.println("Error: " + ex.getCause());
            logger.error("Failed to connect to notification service {}", ex.getCause());
            System.exit(1);
        }

        // Wire up event handlers
        api.onNotification(Example::onNotification);
        api.onGlobalNotificationEvent(Example::onGlobalNotificationEvent);
        api.onNotificationEvent(Example::onNotificationEvent);
        api.onDisconnected(Example::onDisconnected);
        api.onSessionExpired(Example::onSessionExpired);
        api.onSessionExtended(Example::onSessionExtended);

        // The value changes only when a raise returns an id.
        String lastNotificationId = null;

        try (var scanner = new Scanner(System.in)) {
            displayMenu();

            // Main command loop
            while (true) {
                // Blocks until a full line is typed; commands are handled strictly one at a time
                // in this thread.
                var command = scanner.nextLine();
                // For example "sr last:30::u1" gives the command "sr" and the argument text
                // "last:30::u1"; a bare "u" gives a one-element array, so commandArgs is null.
                var commandParts = command.trim().split("\\s+", 2); // Split into at most 2 parts
                var mainCommand = commandParts[0].trim();
                var commandArgs = commandParts.length > 1 ? commandParts[1] : null;

                // An empty line or an unrecognised command matches no case and the loop simply
                // waits for the next line.
                switch (mainCommand) {
                    case "p":
                        var notificationId = raiseNotification(api, commandArgs);
                        // A failed raise returns null, so the previously raised id stays available
                        // to u, d, e, sr and cr.
                        if (notificationId != null) {
                            lastNotificationId = notificationId;
                        }
                        break;
                    case "u":
                        updateNotification(api, lastNotificationId);
                        break;
                    case "d":
                        deleteNotification(api, commandArgs, lastNotificationId);
                        break;
                    case "e":
                        postNotificationEvent(api, lastNotificationId);
                        break;
                    case "ncc-g":
                        removeFromNotificationCenter(api, commandArgs, lastNotificationId);
                        break;
                    case "q":
                        // Disconnects but stays in the loop, so further commands can still be
                        // typed; only "x" leaves the program.
                        api.disconnect();
                        break;
                    case "query":
                        runQuery(api, commandArgs);
                        break;
                    case "sr":
                        setReminder(api, commandArgs, lastNotificationId);
                        break;
                    case "cr":
                        cancelReminder(api, commandArgs, lastNotificationId);
                        break;
                    case "m":
                        displayMenu();
                        break;
                    case "x":
                        // Disconnects before exiting with status 0; the return after System.exit
                        // is never reached.
                        api.disconnect();
                        System.exit(0);
                        return;
                }
            }
        }
    }

    /**
     * Null or blank text yields an empty array, which the positional parsers treat as every field
     * absent.
     */
    private static String[] parseCommandArgs(String commandArgs) {
        if (commandArgs == null || commandArgs.trim().isEmpty()) {
            return new String[0];
        }
        // String.split drops trailing empty fields, so "id:30::" becomes ["id", "30"] while empty
        // fields in the middle, as in "id:30::u1", keep their positions.
        return commandArgs.trim().split(":");
    }

    /**
     * Resolves the notification id at the given position: a missing or blank field or the word
     * "last" in any case means the last raised id, anything else is used literally.
     */
    private static String parseNotificationId(String[] parts, int index, String lastNotificationId) {
        String notificationId = null;
        if (parts.length > index && !parts[index].trim().isEmpty()) {
            String notificationIdValue = parts[index].trim();
            if ("last".equalsIgnoreCase(notificationIdValue)) {
                notificationId = lastNotificationId;
            } else {
                notificationId = notificationIdValue;
            }
        } else {
            notificationId = lastNotificationId;
        }
        // Reached when no id was given and nothing has been raised yet; the message is printed
        // here and callers only need to check for null.
        if (notificationId == null) {
            System.err.println("No notification ID available. Please raise a notification first or provide an ID.");
            return null;
        }
        return notificationId;
    }

    /**
     * Absent or blank field yields a one-element array holding defaultValue, or an empty array
     * when the default is null. For example "g1, g2" yields ["g1", "g2"] after trimming each
     * element.
     */
    private static String[] parseCommaSeparatedArray(String[] parts, int index, String defaultValue) {
        if (parts.length <= index || parts[index].trim().isEmpty()) {
            return defaultValue != null ? new String[]{defaultValue} : new String[0];
        }
        String[] result = parts[index].trim().split(",");
        for (int i = 0; i < result.length; i++) {
            result[i] = result[i].trim();
        }
        return result;
    }

    /**
     * Same comma splitting as parseCommaSeparatedArray, but for a whole string and with no
     * default; for example "a,b," yields ["a", "b"] because split drops the trailing empty
     * element.
     */
    private static String[] parseCommaSeparatedString(String str) {
        if (str == null || str.trim().isEmpty()) {
            return new String[0];
        }
        String[] result = str.trim().split(",");
        for (int i = 0; i < result.length; i++) {
            result[i] = result[i].trim();
        }
        return result;
    }

    /**
     * Argument text is "groups:users", e.g. "g1,g2:u1" targets groups g1 and g2 and user u1, while
     * ":u1" targets only user u1. Returns the new id, or null on missing input or any failure.
     */
    private static String raiseNotification(CloudNotification api, String commandArgs) {
        if (commandArgs == null) {
            System.out.println(YELLOW + "Please provide a command argument e.g. p group1,group2:user1,user2" + RESET);
            return null;
        }

        try {
            String[] parts = parseCommandArgs(commandArgs);
            // Incremented after each field so the next parser reads the following colon-separated
            // position.
            int argIndex = 0;

            // Parse groups (comma separated string -> array)
            String[] groups = parseCommaSeparatedArray(parts, argIndex++, null);

            // Parse users (comma separated string -> array)
            String[] users = parseCommaSeparatedArray(parts, argIndex++, null);

            // Convert JSON string to object using ObjectMapper
            ObjectMapper objectMapper = new ObjectMapper();
            // Jackson reads the fixed JSON into generic maps, lists and values, so the payload is
            // parsed again on every raise.
            var sampleJson = objectMapper.readValue(SAMPLE_JSON_STRING, Object.class);
            // The correlation id is the same fixed string for every raised notification.
            var rnId = api.raiseNotification(
                new NotificationOptions("corr-1234", new NotificationTargets(groups, users)),
                sampleJson
            );
            System.out.println(GREEN + "Notification raised with id: " + rnId + RESET);
            return rnId;
        } catch (Exception e) {
            // Every exception, including JSON parsing errors, is caught here so one bad raise
            // never ends the command loop.
            System.err.println(RED + "Error raising notification: " + e + RESET);
            return null;
        }
    }

    /**
     * Always targets the last raised id; unlike delete or reminders there is no way to name
     * another id.
     */
    private static void updateNotification(CloudNotification api, String lastNotificationId) {
        if (lastNotificationId == null) {
            System.err.println(RED + "No notification ID available. Please raise a notification first." + RESET);
            return;
        }

        try {
            // Convert JSON string to object using ObjectMapper
            ObjectMapper objectMapper = new ObjectMapper();
            var sampleJson = objectMapper.readValue(SAMPLE_JSON_STRING2, Object.class);
            
            // Default update options are used; the whole replacement payload is sent with them.
            api.updateNotification(lastNotificationId, new NotificationUpdateOptions(), sampleJson);
            System.out.println(GREEN + "Notification updated: " + lastNotificationId + RESET);
        } catch (Exception e) {
            System.err.println(RED + "Error updating notification: " + e + RESET);
        }
    }

    private static void postNotificationEvent(CloudNotification api, String lastNotificationId) {
        if (lastNotificationId == null) {
            System.err.println(RED + "No notification ID available. Please raise a notification first." + RESET);
            return;
        }

        try {
            // Event data is a fixed two-entry map, sent with two fixed "test" strings and default
            // event options.
            Map<String, Object> data = new HashMap<>();
            data.put("name", "Alex");
            data.put("age", 135);

            api.postNotificationEvent(lastNotificationId, "test", "test", data, new NotificationEventOptions());
            System.out.println(GREEN + "Notification event posted: " + lastNotificationId + RESET);
        } catch (RaiseNotificationException e) {
            System.err.println(RED + "Error posting notification event: " + e + RESET);
        }
    }

    /**
     * With no arguments the last raised id is deleted; otherwise the argument text is a comma list
     * of ids, each sent as typed in a single delete call.
     */
    private static void deleteNotification(CloudNotification api, String commandArgs, String lastNotificationId) {
        try {
            DeleteNotificationResponse response;
            if (commandArgs == null || commandArgs.trim().isEmpty()) {
                // An empty parts array makes parseNotificationId fall back to the last raised id,
                // or null if nothing has been raised.
                String notificationId = parseNotificationId(new String[0], 0, lastNotificationId);
                if (notificationId == null) {
                    System.err.println("No notification ID available. Please raise a notification first or provide IDs as arguments.");
                    return;
                }
                response = api.deleteNotification(notificationId);
            } else {
                // Ids are trimmed, so "a, b" deletes "a" and "b".
                String[] notificationIds = parseCommaSeparatedString(commandArgs);
                response = api.deleteNotification(notificationIds);
            }
            System.out.println(GREEN + "Notification deleted with response: " + response + RESET);
        } catch (RaiseNotificationException e) {
            System.err.println(RED + "Error deleting notification: " + e + RESET);
        }
    }

    /**
     * Id resolution matches deleteNotification: last raised id when no argument is given, else a
     * comma list. The target is always the group "all-users" with no individual users.
     */
    private static void removeFromNotificationCenter(CloudNotification api, String commandArgs, String lastNotificationId) {
        try {
            var targets = new NotificationTargets(new String[]{"all-users"}, new String[]{});
            if (commandArgs == null || commandArgs.trim().isEmpty()) {
                String notificationId = parseNotificationId(new String[0], 0, lastNotificationId);
                if (notificationId == null) {
                    System.err.println("No notification ID available. Please raise a notification first or provide IDs as arguments.");
                    return;
                }
                api.removeFromNotificationCenter(notificationId, targets);
                System.out.println(GREEN + "Notification removed from notification center: " + notificationId + RESET);
            } else {
                // The list path calls the array overload once for all ids rather than once per id.
                String[] notificationIds = parseCommaSeparatedString(commandArgs);
                api.removeFromNotificationCenter(notificationIds, targets);
                System.out.println(GREEN + "Notifications removed from notification center: " + String.join(", ", notificationIds) + RESET);
            }
        } catch (RaiseNotificationException e) {
            System.err.println(RED + "Error removing notification from notification center: " + e + RESET);
        }
    }

    /**
     * Menu text only; the actual command names and argument orders are set by the switch in main
     * and by each helper.
     */
    private static void displayMenu() {
        System.out.println("p     - raise notification (group1,group2:user1,user2)");
        System.out.println("u     - update last raised notification");
        System.out.println("d     - delete notification(s) ([<notificationId1,[notificationId2]>|last tx'ed>])");
        System.out.println("e     - post event to last raised notification");
        System.out.println("ncc-g - Send an NC close event to all users");
        System.out.println("sr    - Sets a reminder ([<notificationId|last tx'ed>]:<seconds>:[<groups>]:[<users>])");
        System.out.println("cr    - Cancels a reminder ([<notificationId|last tx'ed>]:[<groups>]:[<users>])");
        System.out.println("query - query notifications (pageItemLimit:pageStart:titles:appIds:notificationIds:dateFrom:dateTo:includeInactive)");
        System.out.println("m     - display menu");
        System.out.println("q     - disconnect");
        System.out.println("x     - exit");
        System.out.println();
        System.out.println("Enter a command: ");
    }

    // Event handlers
    private static void onNotification(Notification n) {
        // The notification's action text is upper-cased to head the line, followed by its id.
        System.out.println(BLUE + n.action.toUpperCase() + " NOTIFICATION: " + n.notificationId + RESET);
        System.out.println();
    }

    private static void onGlobalNotificationEvent(NotificationEvent n) {
        // Global events print the type both in the heading and again among the detail fields.
        System.out.println(BLUE + "GLOBAL EVENT " + n.type + RESET + "\n" +
                          "   Notification Id: " + n.notificationId + " Category: " + n.category + 
                          " Type: " + n.type + " Source Id: " + n.sourceId + 
                          " Platform Id: " + n.platformId + " User Id: " + n.userId + 
                          " User Name: " + n.userName);
        System.out.println();
    }

    private static void onNotificationEvent(NotificationEvent n) {
        // User events print the type only in the heading; the detail fields otherwise match the
        // global event line.
        System.out.println(BLUE + "USER EVENT " + n.type + RESET + "\n" +
                          "   Notification Id: " + n.notificationId + " Category: " + n.category + 
                          " Source Id: " + n.sourceId + 
                          " Platform Id: " + n.platformId + " User Id: " + n.userId + 
                          " User Name: " + n.userName);
        System.out.println();
    }

    /**
     * The remaining handlers take no data and only print a status line; none of them reconnects or
     * changes state.
     */
    private static void onDisconnected() {
        System.out.println(RED + "DISCONNECTED" + RESET);
    }

    private static void onSessionExpired() {
        System.out.println(RED + "SESSION EXPIRED" + RESET);
    }

    private static void onSessionExtended() {
        System.out.println(RED + "SESSION EXTENDED" + RESET);
    }

    /**
     * Argument text is "id:seconds:groups:users". For example ":60::u1" uses the last raised id,
     * fires 60 seconds from now, targets the default group "all-users" and user u1.
     */
    private static void setReminder(CloudNotification api, String commandArgs, String lastNotificationId) {
        if (commandArgs == null || commandArgs.trim().isEmpty()) {
            System.err.println(YELLOW + "Please provide command arguments in format: [<notificationId|last>]:<seconds>:[<groups>]:[<users>]" + RESET);
            return;
        }

        try {
            // Same split as parseCommandArgs, which is safe to inline because blank text was
            // already rejected above.
            String[] parts = commandArgs.trim().split(":");
            int argIndex = 0;

            // Parse notificationId
            String notificationId = parseNotificationId(parts, argIndex++, lastNotificationId);
            if (notificationId == null) {
                return;
            }

            // Parse seconds -> validate number
            if (parts.length <= argIndex || parts[argIndex].trim().isEmpty()) {
                // Seconds is the only required field; without it nothing is sent to the service.
                System.err.println(RED + "Seconds parameter is required" + RESET);
                return;
            }
            Date reminderDate;
            try {
                // A value of 30 gives a reminder date 30000 ms after the current clock; a negative
                // value is accepted and gives a past date.
                long secondsFromNow = Long.parseLong(parts[argIndex].trim());
                // Create date as current time + seconds
                reminderDate = new Date(System.currentTimeMillis() + (secondsFromNow * 1000L));
            } catch (NumberFormatException e) {
                System.err.println(RED + "Invalid seconds format: " + parts[argIndex] + RESET);
                return;
            }
            // Advanced only after a valid seconds value, because every failure path above returns.
            argIndex++;

            // Parse groups (comma separated string -> array)
            String[] groups = parseCommaSeparatedArray(parts, argIndex++, "all-users");

            // Parse users (comma separated string -> array)
            String[] users = parseCommaSeparatedArray(parts, argIndex++, null);

            // Use sample JSON object for notification
            ObjectMapper objectMapper = new ObjectMapper();
            // The reminder carries the same payload as a fresh raise, not the updated one.
            var sampleJson = objectMapper.readValue(SAMPLE_JSON_STRING, Object.class);

            // With no groups field the target is the single group "all-users"; with no users field
            // the user list is empty.
            var targets = new NotificationTargets(groups, users);
            api.setReminder(notificationId, targets, reminderDate, sampleJson);
            System.out.println(GREEN + "Reminder set for notification: " + notificationId + RESET);
        } catch (RaiseNotificationException | JsonProcessingException e) {
            System.err.println(RED + "Error setting reminder: " + e + RESET);
        }
    }

    /**
     * Unlike setReminder, no arguments is allowed: parseCommandArgs returns an empty array, so the
     * last raised id and the "all-users" group are used.
     */
    private static void cancelReminder(CloudNotification api, String commandArgs, String lastNotificationId) {
        try {
            String[] parts = parseCommandArgs(commandArgs);
            int argIndex = 0;

            // Parse notificationId
            String notificationId = parseNotificationId(parts, argIndex++, lastNotificationId);
            if (notificationId == null) {
                return;
            }

            // Parse groups (comma separated string -> array)
            String[] groups = parseCommaSeparatedArray(parts, argIndex++, "all-users");

            // Parse users (comma separated string -> array)
            String[] users = parseCommaSeparatedArray(parts, argIndex++, null);

            // Targets use the same defaults as setReminder so a reminder set with defaults is
            // cancelled with defaults.
            var targets = new NotificationTargets(groups, users);
            api.cancelReminder(notificationId, targets);
            System.out.println(GREEN + "Reminder cancelled for notification: " + notificationId + RESET);
        } catch (RaiseNotificationException e) {
            System.err.println(RED + "Error cancelling reminder: " + e + RESET);
        }
    }

    /**
     * Fields are positional: limit, page start, titles, appIds, notificationIds, dateFrom, dateTo,
     * includeInactive. For example "10:next" fetches ten items from the saved next-page token, and
     * "::Alert" filters by the title Alert only.
     */
    private static void runQuery(CloudNotification api, String commandArgs) {
        var queryOptions = new NotificationQueryOptions();
        // appId, title and date are always requested as optional fields in the results.
        queryOptions.options.optionalFields.appId = true;
        queryOptions.options.optionalFields.title = true;
        queryOptions.options.optionalFields.date = true;
        Integer pageItemLimit = null;
        String pageItemStart = null;

        // Null or blank argument text runs the query with every filter unset and the default page.
        String[] parts = parseCommandArgs(commandArgs);
        int argIndex = 0;

        // Parse pageItemLimit (can be empty, must be number if provided)
        if (parts.length > argIndex && !parts[argIndex].trim().isEmpty()) {
            try {
                // A number that fails to parse is reported and the limit stays null, so the query
                // still runs with the default limit.
                pageItemLimit = Integer.parseInt(parts[argIndex].trim());
            } catch (NumberFormatException e) {
                // A bad limit is reported but the query still runs with the default limit.
                System.err.println(RED + "Invalid pageItemLimit format: " + parts[argIndex] + RESET);
            }
        }
        // The index advances whether or not the field was given, so an empty field keeps later
        // fields in their positions.
        argIndex++;

        // Parse pageItemStart (can be empty, or "next" for last nextPage, or a value)
        if (parts.length > argIndex && !parts[argIndex].trim().isEmpty()) {
            String pageStartValue = parts[argIndex].trim();
            // "next" in any case means the token saved from the previous result; any other text is
            // sent as the page start unchanged.
            if ("next".equalsIgnoreCase(pageStartValue)) {
                // Use last captured nextPage value
                if (lastNextPage != null) {
                    pageItemStart = lastNextPage;
                } else {
                    System.err.println(RED + "No previous nextPage value available. Run a query first." + RESET);
                }
            } else {
                pageItemStart = pageStartValue;
            }
        }
        // Page start stays null when the field is blank or "next" has no saved token, so the query
        // starts from the first page.
        argIndex++;

        // Parse titles (can be empty, comma separated string -> array)
        if (parts.length > argIndex && !parts[argIndex].trim().isEmpty()) {
            // Each comma list replaces the filter with a fixed-size list of trimmed values.
            String[] titleArray = parseCommaSeparatedString(parts[argIndex]);
            queryOptions.titles = Arrays.asList(titleArray);
        }
        argIndex++;

        // Parse appIds (can be empty, comma separated string -> array)
        if (parts.length > argIndex && !parts[argIndex].trim().isEmpty()) {
            String[] appIdArray = parseCommaSeparatedString(parts[argIndex]);
            queryOptions.appIds = Arrays.asList(appIdArray);
        }
        argIndex++;

        // Parse notificationIds (can be empty, comma separated string -> array)
        if (parts.length > argIndex && !parts[argIndex].trim().isEmpty()) {
            String[] notificationIdArray = parseCommaSeparatedString(parts[argIndex]);
            queryOptions.notificationIds = Arrays.asList(notificationIdArray);
        }
        argIndex++;

        // Parse dateFrom (epoch time -> validate number if present)
        if (parts.length > argIndex && !parts[argIndex].trim().isEmpty()) {
            // Dates are epoch numbers; an unparsable value is reported and the filter is left
            // unset rather than stopping the query.
            try {
                queryOptions.dateFrom = Long.parseLong(parts[argIndex].trim());
            } catch (NumberFormatException e) {
                System.err.println(RED + "Invalid dateFrom format: " + parts[argIndex] + RESET);
            }
        }
        argIndex++;

        // Parse dateTo (epoch time -> validate number if present)
        if (parts.length > argIndex && !parts[argIndex].trim().isEmpty()) {
            try {
                queryOptions.dateTo = Long.parseLong(parts[argIndex].trim());
            } catch (NumberFormatException e) {
                System.err.println(RED + "Invalid dateTo format: " + parts[argIndex] + RESET);
            }
        }
        argIndex++;

        // Parse includeInactive (can be empty, true/false -> boolean)
        if (parts.length > argIndex && !parts[argIndex].trim().isEmpty()) {
            // Boolean.parseBoolean gives true only for "true" in any case, so any other text such
            // as "yes" means false.
            String includeInactiveStr = parts[argIndex].trim().toLowerCase();
            if (queryOptions.options == null) {
                queryOptions.options = new NotificationQueryOptions.QueryOptions();
            }
            queryOptions.options.includeInactive = Boolean.parseBoolean(includeInactiveStr);
        }

        try {
            // Limit and page start go as separate arguments, each null when not given.
            NotificationQueryResults results = api.getQuery().Execute(queryOptions, pageItemLimit, pageItemStart);
            System.out.println(GREEN + "Query results:\n" + results + RESET);
            // Capture nextPage for future use
            if (results.pageInfo != null && results.pageInfo.nextPage != null) {
                // A result without a next page leaves the previous token in place, so a later
                // "next" reuses it.
                lastNextPage = results.pageInfo.nextPage;
            }
        } catch (RaiseNotificationException e) {
            System.err.println(RED + "Error querying notifications: " + e + RESET);
        }
    }

}
