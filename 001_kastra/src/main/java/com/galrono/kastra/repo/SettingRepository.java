/*
 * Plain Spring Data JPA access to Setting entities, whose key is a String.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Setting;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SettingRepository extends JpaRepository<Setting, String> {
}
