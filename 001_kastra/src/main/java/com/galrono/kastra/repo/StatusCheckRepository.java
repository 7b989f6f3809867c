package com.galrono.kastra.repo;

import com.galrono.kastra.domain.StatusCheck;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StatusCheckRepository extends JpaRepository<StatusCheck, String> {
    List<StatusCheck> findByServerId(Long serverId);
    List<StatusCheck> findByOkFalse();
}
