/*
 * Parsed CA config holding its list of CA tickets, with a lookup of one ticket by id.
 */
package cn.valvofen.lib.security.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * CA 配置档
 */
@Getter
@Setter
public class CAConfig {
    private List<CACompany> caTickets;

    /**
     * @return caId 对应的 CA TICKET, 没有时为 null
     */
    public CACompany findCATicket(String caId) {
        if (caTickets != null) {
            for (CACompany caCompany : caTickets) {
                // Skips null entries and returns the first ticket whose caId matches. A null caId
                // or a null list finds nothing.
                if (caCompany != null && caId != null && caId.equals(caCompany.getCaId())) {
                    return caCompany;
                }
            }
        }
        return null;
    }
}
