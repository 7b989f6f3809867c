package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Branding;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/** Repository der Branding-Daten. */
public interface BrandingRepository extends JpaRepository<Branding, Long> {

    /** Die erste Branding-Zeile nach Organisations-ID, falls schon hinterlegt. */
    Optional<Branding> findFirstByOrderByOrganizationIdAsc();
}
