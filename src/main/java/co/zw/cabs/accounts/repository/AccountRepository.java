/*
 * Spring Data CRUD store for Account rows keyed by UUID, with derived lookups by idNumber and by
 * exact status text.
 */
package co.zw.cabs.accounts.repository;

import co.zw.cabs.accounts.model.Account;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

public interface AccountRepository extends CrudRepository<Account, UUID> {
     Optional<Account> findByIdNumber(String idNumber);
    List<Account> findByStatus(String status);
}
