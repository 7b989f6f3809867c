/*
 * Finds customers by name and pages the customers a caller may see. The entity graph loads each
 * customer's reseller user in the same query, so listing pages avoid one extra query per row.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Customer;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * In findSichtbar a null resellerId or customerId disables that branch; with admin false and both
 * null the page is empty.
 */
public interface CustomerRepository extends JpaRepository<Customer, Long> {
    /**
     * Empty when no customer has this name.
     */
    Optional<Customer> findByName(String name);

    /**
     * Kunden, die der Aufrufer sehen darf: ein Admin alle, ein Reseller die ihm zugeordneten
     * Kunden ({@code Customer.resellerUser}), ein Kunde sich selbst.
     */
    @EntityGraph(attributePaths = "resellerUser")
    @Query("""
        select c from Customer c
        left join c.resellerUser cr
        where (:admin = true
               or (:resellerId is not null and cr.id = :resellerId)
               or (:customerId is not null and c.id = :customerId))
        """)
    Page<Customer> findSichtbar(@Param("admin") boolean admin,
                                @Param("resellerId") Long resellerId,
                                @Param("customerId") Long customerId,
                                Pageable pageable);
}
