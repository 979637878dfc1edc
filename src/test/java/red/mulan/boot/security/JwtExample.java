/*
 * Starts the Spring context, turns each non-option command-line argument of the form key=value
 * into a claim, then prints a new token, whether it counts as expired, and its parsed form.
 */
package red.mulan.boot.security;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
public class JwtExample {

    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(JwtExample.class, args);
        JwtHandler jwtHandler = context.getBean(JwtHandler.class);
        Map<String, Object> claim = new HashMap<>();
        for (String arg : context.getBean(ApplicationArguments.class).getNonOptionArgs()) {
            // Limit 2 keeps any further '=' in the value, so "a=b=c" gives key "a" and value
            // "b=c"; an argument with no '=' maps to an empty string.
            String[] pair = arg.split("=", 2);
            claim.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        String token = jwtHandler.getNewToken(claim);
        System.out.println(token);
        System.out.println(jwtHandler.checkedExpirationTime(token));
        System.out.println(jwtHandler.parserToken(token));
    }
}
