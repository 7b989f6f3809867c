/*
 * Spring Data JPA repository for WebAuthn passkeys: lookup by raw credential id, a user's
 * passkeys with or without the revoked ones, and the count of a user's active passkeys.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Passkey;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PasskeyRepository extends JpaRepository<Passkey, Long> {

    /** Der Passkey zu einer Credential-ID (Rohbytes); leer, wenn keiner hinterlegt ist. */
    Optional<Passkey> findByCredentialId(byte[] credentialId);

    /** Alle Passkeys eines Benutzers, widerrufene eingeschlossen. */
    List<Passkey> findByUserId(Long userId);

    /** Nur die nicht widerrufenen Passkeys eines Benutzers. */
    List<Passkey> findByUserIdAndRevokedAtIsNull(Long userId);

    /** Zahl der nicht widerrufenen Passkeys eines Benutzers. */
    long countByUserIdAndRevokedAtIsNull(Long userId);
}
