/*
 * Persists the connection settings of one domain server in the pm_domainservers table: name,
 * server address and port, bind user and password, base search and a username template. The
 * parameterized constructors encrypt the given password with DesEncrypter. getDecryptedPassword
 * decrypts the stored value on demand. The field therefore holds ciphertext whenever the object
 * was built through those constructors.
 */
package com.valdador.pwfl.administration.user;

import com.talrarex.security.DesEncrypter;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "pm_domainservers")
@SequenceGenerator(name = "pm_domainservers_id_seq", sequenceName = "pm_domainservers_id_seq")
public class Domain {

    private Long id;
    private String domainName;
    private String domainServerAdres;
    private Long domainServerPort;
    private String domainUser;
    private String domainUserPassword;
    private String domainBaseSearch;
    private String usernameTemplate;

    /**
     * JPA needs this no-argument constructor to instantiate entities when loading rows.
     */
    public Domain() {

    }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_domainservers_id_seq")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String name) {
        this.domainName = name;
    }

    public String getDomainServerAdres() {
        return domainServerAdres;
    }

    public void setDomainServerAdres(String domainServerAdres) {
        this.domainServerAdres = domainServerAdres;
    }

    public Long getDomainServerPort() {
        return domainServerPort;
    }

    public void setDomainServerPort(Long domainServerPort) {
        this.domainServerPort = domainServerPort;
    }

    public String getDomainUser() {
        return domainUser;
    }

    public void setDomainUser(String domainUser) {
        this.domainUser = domainUser;
    }

    public String getDomainUserPassword() {
        return domainUserPassword;
    }

    /**
     * Stores the value as given with no encryption, so callers must pass an already encrypted
     * value for getDecryptedPassword to yield plain text.
     */
    public void setDomainUserPassword(String domainUserPassword) {
        this.domainUserPassword = domainUserPassword;
    }

    public String getDomainBaseSearch() {
        return domainBaseSearch;
    }

    public void setDomainBaseSearch(String domainBaseSearch) {
        this.domainBaseSearch = domainBaseSearch;
    }

    public Domain(String domainName, String domainServerAdres,
                  Long domainServerPort, String domainUser,
                  String domainUserPassword, String domainBaseSearch) {
        // Delegates with a null usernameTemplate.
        this(domainName, domainServerAdres, domainServerPort, domainUser, domainUserPassword, domainBaseSearch, null);

    }

    public Domain(String domainName, String domainServerAdres,
                  Long domainServerPort, String domainUser,
                  String domainUserPassword, String domainBaseSearch, String usernameTemplate) {
        DesEncrypter de = new DesEncrypter();
        this.domainName = domainName;
        this.domainServerAdres = domainServerAdres;
        this.domainServerPort = domainServerPort;
        this.domainUser = domainUser;
        // Only the password is transformed; every other argument is kept as passed.
        this.domainUserPassword = de.encrypt(domainUserPassword);
        this.domainBaseSearch = domainBaseSearch;
        this.usernameTemplate = usernameTemplate;
    }

    public Domain(String id, String domainName, String domainServerAdres,
                  Long domainServerPort, String domainUser,
                  String domainUserPassword, String domainBaseSearch) {
        this(domainName, domainServerAdres, domainServerPort, domainUser,
                domainUserPassword, domainBaseSearch);
        // The id string is parsed only after the delegated constructor has filled the other
        // fields; a null or non-numeric id throws NumberFormatException.
        this.id = Long.parseLong(id);
    }

    @Transient
    public String getDecryptedPassword() {
        // A missing password short-circuits to null before a decrypter is created.
        if (domainUserPassword == null) return null;
        DesEncrypter de = new DesEncrypter();
        return de.decrypt(this.domainUserPassword);
    }

    public String getUsernameTemplate() {
        return usernameTemplate;
    }

    public void setUsernameTemplate(String usernameTemplate) {
        this.usernameTemplate = usernameTemplate;
    }
}
