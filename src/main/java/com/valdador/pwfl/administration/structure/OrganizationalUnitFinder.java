/*
 * Declares organizational-unit lookups on top of the generic BaseFinder keyed by Long: by symbol,
 * name or user name, sub-units of a unit or of a user, and a paged, sorted search. Several lookups
 * take a varargs list of field names beside the search key.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.support.BaseFinder;

import java.util.List;

public interface OrganizationalUnitFinder extends BaseFinder<OrganizationalUnit, Long> {

    public OrganizationalUnit findBySymbol(String symbol, String... fields);

    public List<OrganizationalUnit> findByName(String name, String... fields);

    /**
     * Keyed by unit id, not symbol, and declares a checked not-found exception callers must
     * handle.
     */
    public List<OrganizationalUnit> getSubOrganizationalUnits(Long ouid) throws OrganizationalUnitNotFoundException;

    public List<OrganizationalUnit> findByUserName(String userName, String... fields) throws UserNotFoundException;

    public List<OrganizationalUnit> getSubOrganizationalUnitsForUser(String userName) throws UserNotFoundException;

    /**
     * Combines four text criteria with a start/limit window and a Sorter, returning a
     * CountedResult rather than a plain list.
     */
    public CountedResult<OrganizationalUnit> find(String symbol, String name, String description, String parentSymbol, Integer start, Integer limit, Sorter sorter);

}
