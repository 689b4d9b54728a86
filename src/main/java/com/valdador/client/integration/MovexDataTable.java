/*
 * Holds one record of thirteen String fields plus a Long id, each read and written only through
 * its getter and setter, and is the object MovexDataMethods saves with Hibernate and uses as the
 * probe for query-by-example. All values, including kwotanetto and datafaktury, are kept as
 * strings, so nothing here parses or checks numbers or dates. An instance is either built empty
 * and filled through setters, or built with all thirteen strings at once. In both cases the id
 * stays null until Hibernate assigns it on save.
 */
package com.valdador.client.integration;

public class MovexDataTable {

    /**
     * Null until session.save assigns it; addMovexData returns this value. Query-by-example skips
     * the identifier by default, so setting it does not narrow a duplicate check.
     */
    private java.lang.Long id;
    private java.lang.String nrdziennika;
    private java.lang.String nrdostawcy;
    private java.lang.String odpowiedzialny;
    private java.lang.String nrfaktury;
    private java.lang.String nazwadostawcy;
    private java.lang.String nip;
    private java.lang.String nrkonta;
    private java.lang.String kupujacy;
    private java.lang.String nrzamzakupu;
    private java.lang.String terminzaplaty;
    /**
     * Compared as text in the duplicate check, so "100.00" and "100" count as different values.
     */
    private java.lang.String kwotanetto;
    private java.lang.String datafaktury;
    private java.lang.String waluta;

    /**
     * Hibernate builds loaded rows through this no-argument constructor, e.g. when criteria.list()
     * returns matches.
     */
    public MovexDataTable() {
    }

    /**
     * Sets every field except id. Any argument may be null; a null field is left out of
     * query-by-example, so a probe built with only nrfaktury set matches every stored row that has
     * the same nrfaktury.
     */
    public MovexDataTable(java.lang.String nrdziennika, java.lang.String nrdostawcy,
			java.lang.String odpowiedzialny, java.lang.String nrfaktury,
			java.lang.String nazwadostawcy, java.lang.String nip,
			java.lang.String nrkonta, java.lang.String kupujacy,
			java.lang.String nrzamzakupu, java.lang.String terminzaplaty,
			java.lang.String kwotanetto, java.lang.String datafaktury,
			java.lang.String waluta) {
            this.nrdziennika = nrdziennika;
            this.nrdostawcy = nrdostawcy;
            this.odpowiedzialny = odpowiedzialny;
            this.nrfaktury = nrfaktury;
            this.nazwadostawcy = nazwadostawcy;
            this.nip = nip;
            this.nrkonta = nrkonta;
            this.kupujacy = kupujacy;
            this.nrzamzakupu = nrzamzakupu;
            this.terminzaplaty = terminzaplaty;
            this.kwotanetto = kwotanetto;
            this.datafaktury = datafaktury;
            this.waluta = waluta;
    }

    public java.lang.Long getId() {
        return this.id;
    }

    /**
     * Hibernate calls this after save with the generated key; when a new record is added, callers
     * normally leave it unset.
     */
    public void setId(java.lang.Long id) {
        this.id = id;
    }

    public java.lang.String getNrdziennika() {
        return this.nrdziennika;
    }

    public void setNrdziennika(java.lang.String nrdziennika) {
        this.nrdziennika = nrdziennika;
    }

    public java.lang.String getNrdostawcy() {
        return this.nrdostawcy;
    }

    public void setNrdostawcy(java.lang.String nrdostawcy) {
        this.nrdostawcy = nrdostawcy;
    }

    public java.lang.String getOdpowiedzialny() {
        return this.odpowiedzialny;
    }

    public void setOdpowiedzialny(java.lang.String odpowiedzialny) {
        this.odpowiedzialny = odpowiedzialny;
    }

    public java.lang.String getNrfaktury() {
        return this.nrfaktury;
    }

    public void setNrfaktury(java.lang.String nrfaktury) {
        this.nrfaktury = nrfaktury;
    }

    public java.lang.String getNazwadostawcy() {
        return this.nazwadostawcy;
    }

    public void setNazwadostawcy(java.lang.String nazwadostawcy) {
        this.nazwadostawcy = nazwadostawcy;
    }

    public java.lang.String getNip() {
        return this.nip;
    }

    public void setNip(java.lang.String nip) {
        this.nip = nip;
    }

    public java.lang.String getNrkonta() {
        return this.nrkonta;
    }

    public void setNrkonta(java.lang.String nrkonta) {
        this.nrkonta = nrkonta;
    }

    public java.lang.String getKupujacy() {
        return this.kupujacy;
    }

    public void setKupujacy(java.lang.String kupujacy) {
        this.kupujacy = kupujacy;
    }

    public java.lang.String getNrzamzakupu() {
        return this.nrzamzakupu;
    }

    public void setNrzamzakupu(java.lang.String nrzamzakupu) {
        this.nrzamzakupu = nrzamzakupu;
    }

    public java.lang.String getTerminzaplaty() {
        return this.terminzaplaty;
    }

    public void setTerminzaplaty(java.lang.String terminzaplaty) {
        this.terminzaplaty = terminzaplaty;
    }

    public java.lang.String getKwotanetto() {
        return this.kwotanetto;
    }

    public void setKwotanetto(java.lang.String kwotanetto) {
        this.kwotanetto = kwotanetto;
    }

    public java.lang.String getDatafaktury() {
        return this.datafaktury;
    }

    public void setDatafaktury(java.lang.String datafaktury) {
        this.datafaktury = datafaktury;
    }

    public java.lang.String getWaluta() {
        return this.waluta;
    }

    public void setWaluta(java.lang.String waluta) {
        this.waluta = waluta;
    }
}
