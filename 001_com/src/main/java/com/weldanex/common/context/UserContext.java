/*
 * Identity of the acting user, carried as a user ID and a display name.
 */
package com.weldanex.common.context;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 当前用户
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserContext {

    private String userId;
    private String realName;
}
