/*
 * Issues and verifies RS256-signed JWTs using an RSA key pair loaded from a JKS keystore on the
 * classpath. Spring binds the mulan.jwt.* properties through the setters and then calls
 * afterPropertiesSet, which loads both keys. getNewToken signs with the private key, while
 * parserToken and checkedExpirationTime verify with the public key, so both need initialization to
 * have finished first.
 */
package red.mulan.boot.security;

import cn.hutool.core.date.DateUtil;

import com.google.gson.Gson;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.gson.io.GsonSerializer;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@ConfigurationProperties(prefix = "mulan.jwt")
public class JwtHandler implements InitializingBean {

    private static final Logger LOG = LoggerFactory.getLogger(JwtHandler.class);

    //token有效期，单位为小时
    private Integer expirationTime = 2;

    /**
     * rsa系列
     */
    private String rsaPath;

    private String rsaAlias;

    private String rsaPassword;

    private PublicKey rsaPublicKey;

    private PrivateKey rsaPrivateKey;

    public String getNewToken(Map<String, Object> claim) {
        // Expiry is the current time plus expirationTime hours: with 2, a token built at 10:00
        // expires at 12:00. Caller claims are added after the fixed fields, so a claim keyed "sub"
        // or "exp" replaces them.
        return Jwts.builder()
                .setHeaderParam("type", "JWT")
                .setHeaderParam("alg", "RS256")
                .setSubject("mulan-jwt")
                .setIssuedAt(new Date())
                .setExpiration(DateUtil.offsetHour(DateUtil.date(), this.expirationTime /* 过期时间 */))
                .addClaims(claim)
                .serializeToJsonWith(new GsonSerializer<>(new Gson()))
                .signWith(rsaPrivateKey, SignatureAlgorithm.RS256)
                .compact();


    }

    /**
     * jjwt checks the signature against the public key and throws rather than returning on a bad
     * signature, a malformed token or an expired one.
     */
    public Jws<Claims> parserToken(String token) {
        return Jwts.parserBuilder()
                .setSigningKey(rsaPublicKey)
                .build()
                .parseClaimsJws(token);
    }

    // true when the token has already expired
    public boolean checkedExpirationTime(Jws<Claims> jws) {
        // The comparison is strict, so a token checked at its exact expiry millisecond still
        // counts as valid.
        return jws.getBody().getExpiration()
                .getTime() < System.currentTimeMillis();
    }

    /**
     * Parsing already rejects expired tokens with ExpiredJwtException, so that case becomes true
     * here. Signature and format errors are not caught and reach the caller.
     */
    public boolean checkedExpirationTime(String token) {
        try {
            return checkedExpirationTime(parserToken(token));
        } catch (ExpiredJwtException e) {
            return true;
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // All three settings must be non-blank; otherwise startup fails with
        // IllegalAccessException and no keys are loaded.
        if (StringUtils.hasText(this.rsaPath)
                && StringUtils.hasText(this.rsaAlias)
                && StringUtils.hasText(this.rsaPassword)
        ) {
            try (InputStream inputStream = new ClassPathResource(this.rsaPath).getInputStream()) {
                KeyStore keyStore = KeyStore.getInstance("JKS");
                keyStore.load(inputStream, this.rsaPassword.toCharArray());
                // The one configured password opens both the keystore and the key entry under the
                // alias.
                rsaPrivateKey = (PrivateKey) keyStore.getKey(this.rsaAlias, this.rsaPassword.toCharArray());
                rsaPublicKey = keyStore.getCertificate(this.rsaAlias).getPublicKey();
            }
        } else throw new IllegalAccessException("Token 加密信息配置错误！");
    }

    public Integer getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(final Integer expirationTime) {
        this.expirationTime = expirationTime;
    }

    public String getRsaPath() {
        return rsaPath;
    }

    public void setRsaPath(final String rsaPath) {
        this.rsaPath = rsaPath;
    }

    public String getRsaAlias() {
        return rsaAlias;
    }

    public void setRsaAlias(final String rsaAlias) {
        this.rsaAlias = rsaAlias;
    }

    public String getRsaPassword() {
        return rsaPassword;
    }

    public void setRsaPassword(final String rsaPassword) {
        this.rsaPassword = rsaPassword;
    }
}
