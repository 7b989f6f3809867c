/*
 * Spring Data JPA repository for the PHP directives a node reported per installed PHP version.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.PhpDirektiven;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PhpDirektivenRepository extends JpaRepository<PhpDirektiven, Long> {

    /** Die Direktiven einer PHP-Version auf einem Node; leer, wenn keine gemeldet sind. */
    Optional<PhpDirektiven> findByServerIdAndVersion(Long serverId, String version);

    /** Alle gemeldeten PHP-Versionen eines Nodes. */
    List<PhpDirektiven> findByServerId(Long serverId);
}
