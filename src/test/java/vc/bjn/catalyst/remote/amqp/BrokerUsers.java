package vc.bjn.catalyst.remote.amqp;

import java.io.IOException;

/**
 * Makes an enterprise's user on the local RabbitMQ with rabbitmqctl (the tests run as root, as CI
 * does), with full rights on the default virtual host.
 */
public final class BrokerUsers {

    private BrokerUsers() {
    }

    public static void ensure(String username, String password) throws IOException, InterruptedException {
        // Deleting first lets a user left over from an earlier run get the new password. The exit
        // code is not checked, so a missing user does no harm.
        rabbitmqctl("delete_user", username);
        if (rabbitmqctl("add_user", username, password) != 0
                || rabbitmqctl("set_permissions", "-p", "/", username, ".*", ".*", ".*") != 0) {
            throw new IOException("rabbitmqctl could not make user " + username);
        }
    }

    private static int rabbitmqctl(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = "rabbitmqctl";
        System.arraycopy(args, 0, command, 1, args.length);
        // Only the exit code is used. The output is discarded, and waitFor blocks until
        // rabbitmqctl ends.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }
}
