package coldfusion.serverless;

public class ServerlessUtil {

    /**
     * True when the Lambda runtime started this process: it names the running function in the
     * environment.
     */
    public static boolean isLambdaEnv() {
        // Only whether the variable is set matters, never its value.
        return System.getenv("AWS_LAMBDA_FUNCTION_NAME") != null;
    }
}
