/*
 * Keeps a process-wide table of trusted issuer public keys and checks certificates against it. The
 * checks cover the signature against a trusted issuer key, the validity dates against the current
 * clock, and revocation against either a CRL file or a CRL fetched from an LDAP directory. Trusted
 * certificates enter through the updateTrustCertsMap overloads, which filter by key algorithm and
 * store each key twice in one shared map: under the subject DN and under the hex subject key
 * identifier. validateCertSign looks up the issuer key by the certificate's authority key
 * identifier, falling back to its issuer DN, so the table must be filled before any signature
 * check. All state is static, and clearTrustCertsMap empties it wholly or for one certificate.
 */
package cfca.sadk.x509.certificate;

import cfca.sadk.algorithm.common.PKIException;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.util.encoders.Hex;
import cfca.sadk.system.SADKDebugger;
import cfca.sadk.system.logging.LoggerManager;

import java.security.PublicKey;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * <p>
 * Title: X509CertVerifier provide method to verify the validity of user cert
 * </p>
 * <p>
 * Description: X509CertVerifier provide method to verify the validity of user
 * cert<BR>
 * Following method can be used to update trusted certificates
 * </p>
 */
public final class X509CertVerifier {

    /**
     * Valid Trust CertList.
     */
    private static Map<String, PublicKey> validTrustCerts = new ConcurrentHashMap<String, PublicKey>();

    /**
     * Max TrustCert Map size.
     */
    private static final int maxTrustCerts = 20000;

    /**
     * @param trustCertPath trusted certificate path
     * @throws PKIException
     */
    public static void updateTrustCertsMap(String trustCertPath) throws PKIException {
        // Any failure to build an X509Cert from the path becomes a PKIException naming the path,
        // whatever its cause, and nothing is added to the map in that case.
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("updateTrustCertsMap[trustCertPath]>>>>>>Running: trustCert="
                    + validTrustCerts.size() + ", trustCerPath=" + trustCertPath);
        }
        X509Cert trustCert = null;
        try {
            trustCert = new X509Cert(trustCertPath);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("updateTrustCertsMap[trustCertPath]<<<<<<Failure: trustCertPath="
                    + trustCertPath);
            throw new PKIException("updateTrustCertsMap Failure with invalid content trustCertPath=" + trustCertPath);
        }
        try {
            // The finally block only logs the resulting map size, so a PKIException from the
            // single-certificate overload, such as the size limit being reached, still propagates
            // to the caller.
            updateTrustCertsMap(trustCert);
        } finally {
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("updateTrustCertsMap[trustCertPath]<<<<<<Finished: trustCert="
                        + validTrustCerts.size());
            }
        }

    }

    /**
     * @param trustCerts X.509 certificate array
     * @throws PKIException
     */
    public static void updateTrustCertsMap(X509Cert[] trustCerts) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("updateTrustCertsMap[X509Certs]>>>>>>Running: trustCert="
                    + validTrustCerts.size());
        }
        // A null array is a no-op. Elements are added in order, and the loop stops at the first
        // PKIException, leaving the certificates before it in the map. Null elements are skipped
        // because isValidAlgorithm returns false for them.
        if (trustCerts != null) {
            for (int i = 0; i < trustCerts.length; i++) {
                updateTrustCertsMap(trustCerts[i]);
            }
        }
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("updateTrustCertsMap[X509Certs]<<<<<<Finished: trustCert="
                    + validTrustCerts.size());
        }

    }

    /**
     * @param trustCert X.509 certificate
     * @throws PKIException
     */
    public static void updateTrustCertsMap(X509Cert trustCert) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("updateTrustCertsMap[X509Cert]>>>>>>Running: trustCert=" + validTrustCerts.size());
            buffer.append(SADKDebugger.dump(trustCert));
            LoggerManager.debugLogger.debug(buffer.toString());
        }

        // A certificate whose public key algorithm OID is neither of the two accepted ones is
        // skipped without error, so the caller cannot tell from a normal return whether anything
        // was stored.
        if (isValidAlgorithm(trustCert)) {
            // The subject name entry is added before the key identifier entry, so if the size
            // limit is hit between the two, the subject entry stays. Both entries hold the same
            // public key, which lets findTrustPublicKey resolve an issuer by either route.
            updateTrustCertsMapBySubjectName(trustCert);
            updateTrustCertsMapByKeyIdentifier(trustCert);
        }

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("updateTrustCertsMap[X509Cert]<<<<<<Finished: trustCerts="
                    + validTrustCerts.size());
        }
    }

    /**
     * Clears all trusted certificates
     */
    public static void clearTrustCertsMap() {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("clearTrustCertsMap>>>>>>Running: trustCerts=" + validTrustCerts.size());
        }
        // Removes every entry of both kinds at once; afterwards validateCertSign fails with a
        // PKIException for any certificate until the table is filled again.
        validTrustCerts.clear();
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("clearTrustCertsMap<<<<<<Finished: trustCerts=" + validTrustCerts.size());
        }
    }

    /**
     * @param trustCert X.509 certificate
     * @throws PKIException
     * */
    public static boolean clearTrustCertsMap(X509Cert trustCert) throws PKIException{
        LoggerManager.systemLogger.info("updateTrustCertsMap[X509Certs] clear");
        boolean clearResult = false;
        if (trustCert != null) {
            String trustSN = trustCert.getStringSerialNumber();
            String dn = trustCert.getSubject();
            // Entries are matched only by key. The subject DN entry is removed even if it was last
            // written by another certificate with the same subject, and the key identifier entry
            // is removed whenever the hex id matches.
            if (validTrustCerts.containsKey(dn)) {
                validTrustCerts.remove(dn);
                LoggerManager.systemLogger.info("clearTrustCertsMap: validTrustCerts={},  dn={} for SN={}", validTrustCerts.size(),  dn, trustSN);
                clearResult = true;
            }
            String id = buildId(trustCert);
            if (id != null && validTrustCerts.containsKey(id)) {
                validTrustCerts.remove(id);
                LoggerManager.systemLogger.info("clearTrustCertsMap: validTrustCerts={},  id={} for SN={}", validTrustCerts.size(), id,  trustSN);
                clearResult = true;
            }
        }

        LoggerManager.systemLogger.info("updateTrustCertsMap[X509Certs] clearResult={}", clearResult);
        // The result is true when at least one of the two entries was present. A null certificate,
        // or one with neither entry in the map, gives false.
        return clearResult;
    }
    /**
     * 验证待验证证书的合法性
     *
     * @param cert 待验签的证书
     * @return 签名验证结果，<code>true</code>验签通过，<code>false</code>验签不通过
     */
    public static boolean validateCertSign(X509Cert cert) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("validateCertSign>>>>>>Running: cert=" + cert);
        }
        try {
            // A null cert and a missing issuer key are thrown as PKIException and rethrown
            // unchanged by the first catch. Any other Throwable, such as one from verify, is
            // wrapped together with its message.
            if (cert == null)
                throw new PKIException("validateCertSign Failure: null not allowed for parameter@cert");
            PublicKey pubKey = findTrustPublicKey(cert);
            if (pubKey == null)
                throw new PKIException("validateCertSign Failure: can not get the user issuer's cert");

            // A mismatching signature yields false rather than an exception, so callers must check
            // the returned value.
            boolean verifyResult = cert.verify(pubKey);

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("validateCertSign<<<<<<Finished: verifyResult=" + verifyResult);
            }
            return verifyResult;
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("validateCertSign<<<<<<Failure", e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("validateCertSign<<<<<<Failure", e);
            throw new PKIException("validateCertSign Failure: " + e.getMessage(), e);
        }
    }

    /**
     * 验证待验签证书的有效期
     *
     * @param cert 待验证的证书
     * @return 当前时间在有效期内返回<code>true</code>，否则<code>false</code>
     */
    public static boolean verifyCertDate(X509Cert cert) {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("verifyCertDate>>>>>>Running: cert=" + cert);
        }
        // Unlike the other checks, a null cert here throws the unchecked SecurityException instead
        // of a PKIException.
        if (cert == null)
            throw new SecurityException("verifyCertDate Failure: null not allowed for parameter@cert");

        Date current = new Date();
        boolean okay = true;
        // Both bounds are inclusive because before and after are strict comparisons: a current
        // time equal to notBefore or notAfter, to the millisecond, still passes.
        if (current.before(cert.getNotBefore()) || current.after(cert.getNotAfter()))
            okay = false;

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("verifyCertDate<<<<<<Finished: okay=" + okay);
        }
        return okay;
    }

    /**
     * 根据CRL文件离线验证证书是否已吊销
     *
     * @param cert 待验证的证书
     * @param crlPath crl证书吊销列表文件路径
     * @return boolean 吊销结果，<code>true</code>合法，<code>false</code>非法
     */
    public static boolean verifyCertByCRLOutLine(X509Cert cert, String crlPath) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("verifyCertByCRLOutLine>>>>>>Running: crlPath=" + crlPath + ",cert=" + cert);
        }

        if (cert == null) {
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("verifyCertByCRLOutLine<<<<<<Finished: Required parameter cert");
            }
            throw new PKIException("verifyCertByCRLOutLine Failure: Required parameter cert");
        }

        boolean isValid = false;
        try {
            // The CRL file is read anew on every call. Any failure in loading or parsing it, or in
            // the revocation test, becomes a PKIException rather than a false result. The method
            // returns true only when the serial number is not listed.
            X509CRLFile crlFile = new X509CRLFile(crlPath, false);
            if (crlFile.isRevoke(cert.getSerialNumber())) {
                isValid = false;
            } else {
                isValid = true;
            }
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("verifyCertByCRLOutLine<<<<<<Failure: decodedX509CRLFile ", e);
            throw new PKIException("verifyCertByCRLOutLine Failure when decoded X509CRLFile: " + e.getMessage(), e);
        }

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("verifyCertByCRLOutLine<<<<<<Finished: isValid=" + isValid);
        }
        return isValid;
    }

    /**
     * @param cert 待验证的证书
     * @return 证书中的ldap CRL颁发点
     * @throws PKIException
     */
    public static String getCRLPointName(X509Cert cert) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("getCRLPointName>>>>>>Running: cert=" + cert);
        }
        String crl;
        try {
            // A null cert raises a NullPointerException here, which the Throwable catch wraps as a
            // PKIException.
            CRLDistPoint crlDistExt = cert.getCRLDistributionPoints();

            if (crlDistExt == null || crlDistExt.getDistributionPoints() == null) {
                throw new PKIException("850904", "用户证书中没有CRL颁发点信息");
            }

            int crlDistCount = crlDistExt.getDistributionPoints().length;

            //取得ldap上CRL证书列表
            crl = null;

            for (int i = 0; i < crlDistCount; i++) {
                DistributionPoint crlName = crlDistExt.getDistributionPoints()[i];
                // The distribution point name is rendered with toString, so the match uses indexOf
                // rather than startsWith and keeps the whole rendered text. verifyCertByLDAP later
                // cuts the URL out of it.
                String crlPointName = crlName.getDistributionPoint().toString();
                if (crlPointName.indexOf("ldap://") != -1) {
                    // There is no break, so when several points contain an LDAP URL, the last one
                    // wins.
                    crl = crlPointName;
                }
            }
            if (crl == null) {
                throw new PKIException("850904", "用户证书中没有CRL的目录信息");
            }
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("getCRLPointName<<<<<<Failure", e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("getCRLPointName<<<<<<Failure", e);
            throw new PKIException("getCRLPointName Failure", e);
        }
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("getCRLPointName<<<<<<Finished: crl=" + crl);
        }
        return crl;
    }

    /**
     * @param cert
     * @return
     * @throws PKIException
     */
    public static boolean verifyCertByLDAP(X509Cert cert) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("verifyCertByLDAP>>>>>>Running: cert=" + cert);
        }
        try {
            String crlPointName = getCRLPointName(cert);
            if (crlPointName == null) {
                throw new PKIException("850904", "用户证书中没有CRL颁发点信息");
            }
            //取得IP
            int ldapIndex = crlPointName.indexOf("ldap://");
            crlPointName = crlPointName.substring(ldapIndex + 7, crlPointName.length());
            // a point without a port uses LDAP's default port
            if (crlPointName.indexOf(":") < 0 || crlPointName.indexOf(":") > crlPointName.indexOf("/")) {
                crlPointName = crlPointName.replaceFirst("/", ":389/");
            }
            ldapIndex = crlPointName.indexOf(":");
            // In the example, ip becomes "host"; after the cut at the next slash, port becomes
            // "389".
            String ip = crlPointName.substring(0, ldapIndex);
            //取得端口
            crlPointName = crlPointName.substring(ldapIndex + 1, crlPointName.length());
            ldapIndex = crlPointName.indexOf("/");
            String port = crlPointName.substring(0, ldapIndex);
            //取得DN
            crlPointName = crlPointName.substring(ldapIndex + 1, crlPointName.length());
            // The DN runs up to the first question mark, giving "cn=crl1,ou=ca". A point without
            // "?" makes indexOf return -1 so that substring throws, and the outer catch turns this
            // into a PKIException.
            ldapIndex = crlPointName.indexOf("?");
            String dn = crlPointName.substring(0, ldapIndex);
            //CN
            String cn = crlPointName.substring(crlPointName.indexOf("=") + 1, crlPointName.indexOf(","));
            X509CRL x509Crl = null;
            try {
                x509Crl = downloadCRL(ip, port, dn, cn);
            } catch (Throwable ex) {
                throw new PKIException("850905", "从目录服务器下载CRL失败", ex);
            }
            if (x509Crl == null) {
                throw new PKIException("850905", "从目录服务器下载CRL失败");
            }

            // The check passes when the serial number is absent from the downloaded CRL.
            boolean passed = !x509Crl.isRevoke(cert.getSerialNumber());

            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("verifyCertByLDAP<<<<<<Finished: passed=" + passed);
            }

            return passed;
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("verifyCertByLDAP<<<<<<Failure", e);
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("verifyCertByLDAP<<<<<<Failure", e);
            throw new PKIException("verifyCertByLDAP Failure", e);
        }
    }

    private static X509CRL downloadCRL(String ip, String port, String dn, String cn) throws Exception {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("downloadCRL::>>>>>>Running");
            buffer.append("\n ip: " + ip);
            buffer.append("\n port: " + port);
            buffer.append("\n dn: " + dn);
            buffer.append("\n cn: " + cn);
            LoggerManager.debugLogger.debug(buffer.toString());
        }
        // The port is passed on as text, so a non-numeric port is only rejected when the directory
        // context is created.
        String ldapUrl = "ldap://" + ip + ":" + port;
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("downloadCRL::::::::ldapUrl=" + ldapUrl);
        }
        try {
            DirContext ctx = null;

            Hashtable env = new Hashtable();
            // The standard LDAP context factory, the built URL and the binary-attributes property
            // make the provider return certificateRevocationList values as byte arrays rather than
            // strings. The byte[] cast below depends on this.
            env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
            env.put("java.naming.provider.url", ldapUrl);
            env.put("java.naming.ldap.attributes.binary", "certificateRevocationList");

            try {
                ctx = new InitialDirContext(env);
            } catch (NamingException e) {
                throw new Exception("downloadCRL Failure when InitialDirContext: " + e.getMessage(), e);
            }

            SearchControls tConstraints = new SearchControls();
            // Subtree scope searches the base DN and every entry below it.
            tConstraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

            NamingEnumeration tResults = null;

            //过滤字符
            String filter = "(&(objectclass=cRLDistributionPoint)(cn=" + escapeLdapFilterValue(cn) + "))";

            // The attribute is requested with the ;binary option, matching the name used to read
            // it back from each result.
            String[] attrs = new String[]{"certificateRevocationList;binary"};

            X509CRL crl = null;
            try {
                tResults = ctx.search(dn, filter, attrs, tConstraints);

                if (tResults != null && tResults.hasMore()) {
                    // Each result is decoded in turn, and crl keeps only the last one. With no
                    // results, the method returns null, which verifyCertByLDAP reports as a
                    // download failure.
                    while (tResults.hasMore()) {
                        SearchResult tSearchRel = (SearchResult) tResults.next();
                        //对象属性值容器
                        Attributes allAttrs = tSearchRel.getAttributes();

                        //获取CRL的属性值容器
                        Attribute attCRL = allAttrs.get("certificateRevocationList;binary");

                        //获取attCRL 属性集第一个值的转换成字节数组
                        byte[] bCRL = (byte[]) attCRL.get(0);
                        // Decoding happens inside the catch below, so a malformed CRL or a result
                        // lacking the attribute surfaces as "downloadCRL Failure when download".
                        crl = new X509CRL(bCRL);
                        bCRL = null;
                        attCRL = null;
                    }
                }
                ctx.close();
            } catch (Throwable e) {
                throw new Exception("downloadCRL Failure when download: " + e.getMessage(), e);
            }
            return crl;
        } finally {
            if (LoggerManager.debugLogger.isDebugEnabled()) {
                LoggerManager.debugLogger.debug("downloadCRL::::::::ldapUrl=" + ldapUrl);
            }
        }
    }

    /**
     * 转义LDAP过滤器中的特殊字符
     *
     * @param value 过滤值
     * @return 转义后的过滤值
     */
    private static String escapeLdapFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Each of the five special filter characters is replaced by a backslash and its
            // two-digit hex code, so "a*b(c)" becomes "a\2ab\28c\29". Every other character,
            // including non-ASCII ones, is copied unchanged.
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * 根据公钥算法，验证是否RSA|SM2|ECC算法体系证书
     *
     * @param trustCert
     * @return true:RSA|SM2|ECC证书,false:证书公钥为非RSA|SM2|ECC体系公钥算法
     */
    private static boolean isValidAlgorithm(X509Cert trustCert) {
    	// Only these two public key algorithm OIDs are accepted, and the certificate's OID string
    	// must equal one of them exactly. A failure reading the OID is logged and treated as not
    	// valid.
    	final String keyTypeAlgorithmIdECC = "1.2.840.10045.2.1";
    	final String keyTypeAlgorithmIdRSA = "1.2.840.113549.1.1.1";
        boolean isValid = false;
        if (trustCert != null) {
            String publicKeyAlgorithmOID;
            try {
                publicKeyAlgorithmOID = trustCert.getPublicKeyAlgorithmOID();
                isValid = (keyTypeAlgorithmIdECC.equals(publicKeyAlgorithmOID) || keyTypeAlgorithmIdRSA.equals(publicKeyAlgorithmOID));
            } catch (Exception e) {
                isValid = false;
                LoggerManager.exceptionLogger.error("isValidAlgorithm::<<<<<<Failure: " + SADKDebugger.dump(trustCert), e);
            }
        }
        return isValid;
    }

    private static void updateTrustCertsMapBySubjectName(X509Cert trustCert) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("updateTrustCertsMapBySubjectName::>>>>>>Running: trustCerts=" + validTrustCerts.size());
        }
        if (trustCert != null) {
            // The limit is checked before the put, so the map can reach 20001 entries. It counts
            // subject and key identifier entries together, so each accepted certificate with a
            // subject key identifier uses two.
            if (validTrustCerts.size() > maxTrustCerts) {
                LoggerManager.exceptionLogger.error("updateTrustCertsMapBySubjectName::<<<<<<Failure: validTrustCerts exceed maxTrustCerts=" + maxTrustCerts);
                throw new PKIException("updateTrustCertsMap Failure with validTrustCerts exceed maxTrustCerts=" + maxTrustCerts);
            }

            try {
                // Errors here, including the NullPointerException that ConcurrentHashMap throws
                // for a null key or value, are logged and swallowed, so the key identifier entry
                // may still be added. A second certificate with the same subject replaces the
                // earlier key.
                validTrustCerts.put(trustCert.getSubject(), trustCert.getPublicKey());
            } catch (Exception e) {
                LoggerManager.exceptionLogger.error("updateTrustCertsMapBySubjectName::<<<<<<Failure: " + SADKDebugger.dump(trustCert), e);
            }
        }

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("updateTrustCertsMapBySubjectName::<<<<<<Finished: trustCert=" + validTrustCerts.size());
        }
    }

    private static void updateTrustCertsMapByKeyIdentifier(X509Cert trustCert) throws PKIException {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("updateTrustCertsMapByKeyIdentifier::>>>>>>Running: trustCerts=" + validTrustCerts.size());
        }
        if (trustCert != null) {
            String trustSN = trustCert.getStringSerialNumber();

            if (validTrustCerts.size() > maxTrustCerts) {
                LoggerManager.exceptionLogger.error("updateTrustCertsMapByKeyIdentifier::<<<<<<Failure: validTrustCerts exceed maxTrustCerts=" + maxTrustCerts);
                throw new PKIException("updateTrustCertsMap Failure with validTrustCerts exceed maxTrustCerts=" + maxTrustCerts);
            }
            // buildId returns null when the certificate has no subject key identifier or it cannot
            // be read; in that case only the subject entry exists.
            String id = buildId(trustCert);

            if (id != null) {
                // This hex id matches what findTrustPublicKey builds from an issued certificate's
                // authority key identifier, since both apply Hex.toHexString to the raw identifier
                // bytes.
                validTrustCerts.put(id, trustCert.getPublicKey());
                LoggerManager.systemLogger.info("updateTrustCertsMapByKeyIdentifier: id={} for {}, validTrustCerts={}", id, trustSN,  validTrustCerts.size());
            }
        }

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("updateTrustCertsMapByKeyIdentifier::<<<<<<Finished: trustCert=" + validTrustCerts.size());
        }
    }


    /**
     * 查找并获取CA公钥
     *
     * @param cert X.509证书
     * @return CA公钥
     */
    private static PublicKey findTrustPublicKey(X509Cert cert) {
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("findTrustPublicKey::>>>>>>Running: cert=" + SADKDebugger.dump(cert));
        }

        PublicKey pubKey = null;
        // Look up by authority key identifier first, then fall back to the issuer name.

        try {
            // The key identifier lookup is tried first, because a DN lookup returns whatever key
            // was last stored for that name. Errors reading the identifier are logged, and the
            // lookup falls through to the issuer DN.
            if (cert.getAuthorityKeyIdentifier() != null) {
                String id = Hex.toHexString(cert.getAuthorityKeyIdentifier().getKeyIdentifier());
                pubKey = validTrustCerts.get(id);
            }
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("findTrustPublicKey::<<<<<<Failure find AuthorityKeyIdentifier: " + SADKDebugger.dump(cert), e);
        }

        if (pubKey == null)
            pubKey = validTrustCerts.get(cert.getIssuer());
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("findTrustPublicKey::<<<<<<Finished: PublicKey=" + SADKDebugger.dump(pubKey));
        }
        return pubKey;
    }

    /**
     * build id based on SubjectKeyIdentifier
     *
     * @param trustCert
     * @return null if failed
     */
    private static String buildId(X509Cert trustCert) {
        String id = null;
        try {
            // Both null checks turn a missing identifier into a null id. A PKIException from
            // reading the identifier is logged and also yields null, so callers skip the key
            // identifier entry.
            if (trustCert != null && trustCert.getSubjectKeyIdentifier() != null) {
                id = Hex.toHexString(trustCert.getSubjectKeyIdentifier().getKeyIdentifier());
            }
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("buildId failed ", e);
        }
        return id;
    }
}
