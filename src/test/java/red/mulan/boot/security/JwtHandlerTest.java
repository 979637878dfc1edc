/*
 * Tests the Spring-configured JwtHandler in four cases: claims surviving a round trip through an
 * RS256 token, refusal of a tampered signature, handling of an expired token, and refusal to start
 * with bad key-store settings. The copy helper builds fresh handlers that share the injected
 * handler's key-store path and alias.
 */
package red.mulan.boot.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.security.SignatureException;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class JwtHandlerTest {

    @Autowired
    private JwtHandler jwtHandler;

    /**
     * Calls afterPropertiesSet by hand because the handler is built outside Spring, so setting
     * errors surface from this helper rather than at token use.
     */
    private JwtHandler copy(String rsaPassword, int expirationTime) throws Exception {
        JwtHandler handler = new JwtHandler();
        handler.setRsaPath(jwtHandler.getRsaPath());
        handler.setRsaAlias(jwtHandler.getRsaAlias());
        handler.setRsaPassword(rsaPassword);
        handler.setExpirationTime(expirationTime);
        handler.afterPropertiesSet();
        return handler;
    }

    @Test
    void tokenParsesBackWithItsClaims() {
        String token = jwtHandler.getNewToken(Map.of("user", "alice", "role", "admin"));
        Jws<Claims> jws = jwtHandler.parserToken(token);
        assertEquals("alice", jws.getBody().get("user"));
        assertEquals("admin", jws.getBody().get("role"));
        assertEquals("mulan-jwt", jws.getBody().getSubject());
        assertEquals("RS256", jws.getHeader().getAlgorithm());
        long ahead = jws.getBody().getExpiration().getTime() - System.currentTimeMillis();
        // Expiration time is in hours, so a setting of 2 puts the expiry about 7,200,000 ms ahead;
        // the one-minute tolerance absorbs the time taken to sign.
        assertTrue(Math.abs(ahead - jwtHandler.getExpirationTime() * 3_600_000L) < 60_000);
        assertFalse(jwtHandler.checkedExpirationTime(token));
    }

    @Test
    void alteredSignatureIsRefused() {
        String token = jwtHandler.getNewToken(Map.of("user", "alice"));
        // Changes one character a few places past the last dot, inside the signature segment, so
        // header and payload stay intact and only verification fails.
        int at = token.lastIndexOf('.') + 5;
        String altered = token.substring(0, at) + (token.charAt(at) == 'A' ? 'B' : 'A') + token.substring(at + 1);
        assertThrows(SignatureException.class, () -> jwtHandler.parserToken(altered));
    }

    @Test
    void expiredTokenIsCheckedButNotParsed() throws Exception {
        // A negative expiration time puts the expiry in the past at the moment of signing.
        JwtHandler expired = copy(jwtHandler.getRsaPassword(), -1);
        String token = expired.getNewToken(Map.of("user", "alice"));
        assertTrue(expired.checkedExpirationTime(token));
        assertThrows(ExpiredJwtException.class, () -> expired.parserToken(token));
    }

    @Test
    void badSettingRefusesToStart() {
        // An empty password and a wrong one fail with different exception types.
        assertThrows(IllegalAccessException.class, () -> copy("", 2));
        assertThrows(IOException.class, () -> copy("wrong", 2));
    }
}
