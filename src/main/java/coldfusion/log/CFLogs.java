/*
 * Holds one shared Logger for each built-in log. Each is created through Logger.getLogger when the
 * class is first used, so a later lookup of the same name returns the same object. Tests read
 * every public field of this class, cast each one to Logger and take the file name from the logger
 * name after "coldfusion.". A public field of another type, or a name that breaks that rule, would
 * fail them.
 */
package coldfusion.log;

/**
 * The server's built-in logs. Each is named "coldfusion." and the name of its file without ".log".
 */
public class CFLogs {

    /**
     * Field names and logger names differ in places: EVENT_LOG is "coldfusion.eventgateway",
     * REPORT_LOG is "coldfusion.reporting" and LICENSINGDATA_LOG is "coldfusion.license". The file
     * name comes from the string, so REPORT_LOG writes reporting.log.
     */
    public static final Logger APPLICATION_LOG = Logger.getLogger("coldfusion.application");
    public static final Logger CAR_LOG = Logger.getLogger("coldfusion.car");
    public static final Logger CUSTOMTAG_LOG = Logger.getLogger("coldfusion.customtag");
    public static final Logger MAIL_LOG = Logger.getLogger("coldfusion.mail");
    public static final Logger MAILSENT_LOG = Logger.getLogger("coldfusion.mailsent");
    public static final Logger RDS_LOG = Logger.getLogger("coldfusion.rds");
    public static final Logger REMOTE_LOG = Logger.getLogger("coldfusion.remote");
    public static final Logger SCHEDULER_LOG = Logger.getLogger("coldfusion.scheduler");
    public static final Logger SERVER_LOG = Logger.getLogger("coldfusion.server");
    public static final Logger WEBSERVER_LOG = Logger.getLogger("coldfusion.webserver");
    public static final Logger FLASH_LOG = Logger.getLogger("coldfusion.flash");
    public static final Logger EVENT_LOG = Logger.getLogger("coldfusion.eventgateway");
    public static final Logger MONITOR_LOG = Logger.getLogger("coldfusion.monitor");
    public static final Logger PRINT_LOG = Logger.getLogger("coldfusion.print");
    public static final Logger DOTNET_LOG = Logger.getLogger("coldfusion.dotnet");
    public static final Logger REPORT_LOG = Logger.getLogger("coldfusion.reporting");
    public static final Logger PORTLET_LOG = Logger.getLogger("coldfusion.cfportlet");
    public static final Logger DERBY_LOG = Logger.getLogger("coldfusion.derby");
    public static final Logger HTTP_LOG = Logger.getLogger("coldfusion.http");
    public static final Logger WEBSERVICE_LOG = Logger.getLogger("coldfusion.webservice");
    public static final Logger FTP_LOG = Logger.getLogger("coldfusion.ftp");
    public static final Logger FEED_LOG = Logger.getLogger("coldfusion.feed");
    public static final Logger ESAPI_LOG = Logger.getLogger("coldfusion.esapi");
    public static final Logger RESTSERVICE_LOG = Logger.getLogger("coldfusion.restservice");
    public static final Logger AUDIT_LOG = Logger.getLogger("coldfusion.audit");
    public static final Logger WEBSOCKET_LOG = Logger.getLogger("coldfusion.websocket");
    public static final Logger WEBSOCKETPROXY_LOG = Logger.getLogger("coldfusion.websocketproxy");
    public static final Logger SECURITY_LOG = Logger.getLogger("coldfusion.security");
    public static final Logger METRICS_LOG = Logger.getLogger("coldfusion.metrics");
    public static final Logger PDFA2_ARCHIVE_LOG = Logger.getLogger("coldfusion.pdfarchive");
    public static final Logger USAGEDATA_LOG = Logger.getLogger("coldfusion.usagedata");
    public static final Logger LICENSINGDATA_LOG = Logger.getLogger("coldfusion.license");
    public static final Logger AWSS3_LOG = Logger.getLogger("coldfusion.awss3");
    /**
     * Thirty-four fields end here. LogServiceTest asserts that count, so adding or removing a log
     * means changing the count there too.
     */
    public static final Logger WDDX_LOG = Logger.getLogger("coldfusion.wddx");
}
