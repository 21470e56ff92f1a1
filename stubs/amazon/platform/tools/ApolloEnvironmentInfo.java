package amazon.platform.tools;

import java.io.IOException;

/**
 * Stand-in for Amazon's Apollo deployment environment info, which no registry serves.
 * It gives only the environment root that StringsBDBClient asks for, read from the
 * system property apollo.environment.root on this machine.
 */
public class ApolloEnvironmentInfo {

    private static final String ROOT_PROPERTY = "apollo.environment.root";

    /**
     * Gets the root directory of the Apollo environment.
     *
     * @return the value of the system property apollo.environment.root
     * @throws IOException if that property is not set
     */
    public String getRoot() throws IOException {
        String root = System.getProperty(ROOT_PROPERTY);
        if (root == null || root.equals("")) {
            throw new IOException("System property " + ROOT_PROPERTY + " is not set");
        }
        return root;
    }
}
